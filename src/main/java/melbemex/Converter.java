package melbemex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 *         Converts a social network edge list with textual identifiers for nodes into a convenient edge list with numeric
 *         identifiers for nodes. Besides it creates a file mapping node identifiers to the textual ones. This can be used
 *         to convert files like from http://snap.stanford.edu/data/ for better performance.
 */

public class Converter {

    // allow some more flexibility for the way edges are formatted,
    // i.e. don't force to use white space as a delimiter as the Java default requires
    private static final String EDGELIST_DELIMITER = ",?\\p{javaWhitespace}+";
    private static final String DELIMITER = ", ";
    private static HashMap<String, Integer> nodes = new HashMap<>();
    private static int counter = 0;
    private static File convertedList;
    private static File mappingList;

    /**
     * Looks up a node identifier. If none can be found, creates a new identifier and writes the mapping to a file.
     *
     * @param nodeName The node String name.
     * @return The numeric identifier of the node.
     */
    private static int determineId(String nodeName) {
        int id;
        if (nodes.containsKey(nodeName)) {
            id = nodes.get(nodeName);
        } else {
            // Identifiers start at 1 and rise by one for each first-seen name. The mapping line is
            // appended at that moment, so mapping lines appear in id order.
            id = ++counter;
            nodes.put(nodeName, counter);
            writeMapping(counter, nodeName);
        }
        return id;
    }

    /**
     * Writes a line to the node id mapping file.
     *
     * @param nodeId    The node numeric id.
     * @param nodeName  The node String name.
     */
    private static void writeMapping(int nodeId, String nodeName) {
        // The file is opened in append mode once per new node, which is why main deletes an
        // existing mapping file before converting.
        try (FileWriter fileWriter = new FileWriter(mappingList, true);
             BufferedWriter out = new BufferedWriter(fileWriter)) {
            out.write(nodeId + DELIMITER + nodeName);
            out.newLine();
        } catch (IOException e) {
            System.err.println("Could not access a file.\n" + e.getMessage());
        }
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("Two arguments expected.\nUsage: <command> source file target file");
        } else {
            File originalList = new File(args[0]);
            convertedList = new File(args[1]);
            // For a target out.txt the mapping goes to the absolute path of out.txt.mapping.
            mappingList = new File(convertedList.getAbsolutePath() + ".mapping");
            if (convertedList.exists()) {
                convertedList.delete();
            }
            if (mappingList.exists()) {
                mappingList.delete();
            }
            int selfRef = 0, edges = 0, doubleEdges = 0;
            try (Scanner fileScan = new Scanner(originalList); FileWriter writer = new FileWriter(convertedList);
                 BufferedWriter out = new BufferedWriter(writer)) {
                HashMap<Integer, List<Integer>> adjacency = new HashMap<>();
                String line;
                while (fileScan.hasNextLine()) {
                    line = fileScan.nextLine();

                    try (Scanner lineScan = new Scanner(line)) {
                        // With this delimiter, "a, b" and "a b" both split into two names, while
                        // "a,b" stays one token.
                        lineScan.useDelimiter(EDGELIST_DELIMITER);
                        // Empty lines are skipped.
                        if (lineScan.hasNext()) {
                            String firstNode = lineScan.next();
                            // A line with a single name makes next() throw. The outer catch then
                            // stops the whole conversion, keeps what was already written, and the
                            // summary is still printed.
                            String secondNode = lineScan.next();

                            // make sure there aren't more elements than two on a line
                            if (lineScan.hasNext()) {
                                lineScan.close();
                                throw new NoSuchElementException();
                            }

                            int firstId = determineId(firstNode);
                            int secondId = determineId(secondNode);
                            // discard self references
                            if (firstId == secondId) {
                                selfRef++;
                                System.out.println("Self reference: " + firstNode);
                            } else {
                                // Only the reverse of an edge already read counts as double, and a
                                // repeat in the same direction is not counted. Both kinds are
                                // still written out.
                                if (adjacency.containsKey(secondId)) {
                                    if (adjacency.get(secondId).contains(firstId)) {
                                        doubleEdges++;
                                    }
                                }

                                if (adjacency.containsKey(firstId)) {
                                    adjacency.get(firstId).add(secondId);
                                } else {
                                    ArrayList<Integer> neighbours = new ArrayList<>();
                                    neighbours.add(secondId);
                                    adjacency.put(firstId, neighbours);
                                }

                                out.write(firstId + DELIMITER + secondId);
                                out.newLine();
                                edges++;
                            }
                        }
                    }
                }
            } catch (NoSuchElementException nse) {
                System.err.println("Input file does not comply with the format needed for conversion.");
            } catch (IOException e) {
                System.err.println("Could not access a file.\n" + e.getMessage());
            }
            System.out.println(counter + " nodes have been found and converted.");
            System.out.println(edges + " edges created (" + doubleEdges + " double edges).");
            System.out.println(selfRef + " self references found and discarded.");
        }
    }
}
