package operators;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;

import structures.Node;
import structures.SpanningTree;

import utils.ICounter;
import utils.MutationAbortException;
import utils.NodeRelationException;

/**
 * {@link EvolutionaryOperator} implemented specially to work with Spanning Trees. It changes the parent
 * of a node at random with a specified probability.
 */
public class RandomEdgeMutation implements EvolutionaryOperator<SpanningTree> {

    // allow some more flexibility for the way edges are formatted,
    // i.e. don't force to use white space as a delimiter as the Java default requires
    public static final String EDGELIST_DELIMITER = ",?\\p{javaWhitespace}+";
    private static final String WRITE_EDGELIST_DELIMITER = ", ";
    private static final Charset ENCODING = StandardCharsets.UTF_8;

    private ICounter offspringCounter;
    private String treeDir;
    private boolean createDot;
    private HashMap<Integer, Set<Integer>> networkEdges;
    private float probability;
    private String logDir;
    private int mutations = 0, successful = 0, invalid = 0;

    /**
     * @param offspringCounter Handler providing sequential {@link SpanningTree} IDs.
     * @param network Social Network representation file with fixed edges.
     * @param probability Probability of a node to become a mutation candidate.
     * @param treeDirectory Output directory of the configuration files.
     * @param createDotFiles Flag indicating whether DOT files should be exported. These help to visualize
     *                       the state of the Spanning Tree before and after a mutation has taken place.
     */
    public RandomEdgeMutation(ICounter offspringCounter, String network, float probability,
                              String treeDirectory, boolean createDotFiles) {
        this.offspringCounter = offspringCounter;
        // The network is read once here, and a missing or malformed file ends construction with
        // MutationAbortException.
        this.networkEdges = readEdgelist(network);
        this.probability = probability;
        this.treeDir = treeDirectory;
        this.createDot = createDotFiles;
    }

    /**
     * Applies the mutation to all nodes of all passed Spanning Trees.
     *
     * @param candidateList {@link List} of Spanning Trees to mutate.
     * @param rng Random Number Generator.
     * @return list of mutated Spanning Trees
     */
    @Override
    public List<SpanningTree> apply(List<SpanningTree> candidateList , Random rng) {
        System.out.println("Applying mutation...");
        // The output keeps input order and size. Trees that did not change are the same instances
        // that were passed in.
        List<SpanningTree> result = new ArrayList<SpanningTree>(candidateList.size());
        for (Iterator<SpanningTree> iter = candidateList.iterator(); iter.hasNext();) {
            SpanningTree tree = iter.next();
            result.add(mutate(tree, rng));
        }
        System.out.println("...done");
        return result;
    }

    /**
     * Mutates the passed Spanning Tree by changing the parent node at a randomly selected node and also adds
     * changed edges to a list. The edges of this list may be used to export DOT files for visualization purposes.
     *
     * @param tree SpanningTree to mutate.
     * @param rng Random Number Generator.
     * @return the mutated clone, or the passed tree if nothing changed
     */
    public SpanningTree mutate(SpanningTree tree, Random rng) {
        List<Integer> changes = new ArrayList<>();
        boolean mutated = false;
        // The clone is always built, but it is discarded when no node changes.
        SpanningTree clone = new SpanningTree(tree);
        /* with a zero mutation probability nothing changes
         * and the original tree is returned
         */
        if (probability > 0) {
            List<Node> treeNodes = clone.getNodes();
            /* for the mutation to have a more even distribution
             * among nodes, this ensures that not all nodes of
             * the same tree will be iterated in the exact
             * same sequence
             */
            Collections.shuffle(treeNodes, rng);
            // Each node with a parent becomes a candidate with the given probability, and a root
            // never does. For example, 0.2 over 100 non-root nodes gives about 20 candidates.
            for (Node node : treeNodes) {
                boolean nodeDone = false;
                // This copies the node's network neighbours, so removing tried candidates leaves
                // networkEdges intact.
                List<Integer> edges = new ArrayList<>(networkEdges.get(node.getId()));
                if (node.getParent() != null) {
                    if (rng.nextFloat() < probability) {
                        // mutations counts candidate nodes and successful counts those that found
                        // a new parent. The log reports the difference as rejected mutations.
                        mutations++;
                        //get rid of the current parent
                        edges.remove(node.getParentId());
                        // change the parent
                        while (!edges.isEmpty() && !nodeDone) {
                            int rand = rng.nextInt(edges.size());
                            Integer newParent = edges.get(rand);
                            // skip the setting if it creates a cycle
                            try {
                                node.setParent(clone.getNode(newParent));
                                mutated = true;
                                nodeDone = true;
                                // changes holds flat pairs of child id followed by new parent id,
                                // which the DOT export uses to mark changed edges.
                                changes.add(node.getId());
                                changes.add(newParent);
                                successful++;
                            } catch (NodeRelationException nre) {
                                edges.remove(newParent);
                                invalid++;
                            }
                        }
                    }
                }
            }
        }
        if (mutated) {
            // if something really mutated in the tree as seen above
            clone.setId(offspringCounter.getCount());
            offspringCounter.increase();
            if (treeDir != null) {
                // For example, count 7 for parent tree 3 gives off_7_[3]_mutated inside treeDir.
                String exportName = treeDir + File.separator + "off_" + clone.getId() + "_[" + tree.getId() + "]_mutated";
                clone.exportToFile(exportName, WRITE_EDGELIST_DELIMITER);
                // the DOT export only takes place when requested
                if (createDot) {
                    clone.exportAsDotFile(exportName + ".dot", changes);
                }
            }
            return clone;
        } else {
            return tree;
        }
    }

    /**
     * Reads an edge list file into a map, where keys represent
     * node ids and values the ids of the nodes they are connected with.
     * Every edge is stored in both directions.
     *
     * @param networkFilename The address of the social network file.
     * @return Map of EdgesPerNode.
     */
    private HashMap<Integer, Set<Integer>> readEdgelist(String networkFilename) throws MutationAbortException {
        HashMap<Integer, Set<Integer>> result = new HashMap<>();
        File networkFile = new File(networkFilename);
        if (!networkFile.exists()) {
            throw new MutationAbortException("Network file not found.");
        }

        try (Scanner fileScan = new Scanner(networkFile, ENCODING.name())) {
            int firstNode, secondNode;
            String line;
            while (fileScan.hasNextLine()) {
                line = fileScan.nextLine();

                try (Scanner lineScan = new Scanner(line)) {
                    lineScan.useDelimiter(EDGELIST_DELIMITER);
                    // Empty lines are skipped.
                    if (lineScan.hasNext()) {
                        // nextInt throws InputMismatchException on a non-numeric token. It extends
                        // NoSuchElementException, so it also ends up in the format error below.
                        firstNode = lineScan.nextInt();
                        secondNode = lineScan.nextInt();
                        // make sure there aren't more elements than two on a line
                        if (lineScan.hasNext()) {
                            lineScan.close();
                            throw new NoSuchElementException();
                        }
                        storeEdge(firstNode, secondNode, result);
                    }
                }
            }
        } catch (NoSuchElementException nse) {
            throw new MutationAbortException("Input file does not comply with the format needed for edge lists.");
        } catch (FileNotFoundException fnfe) {
            throw new MutationAbortException("Could not access network file.");
        }
        return result;
    }

    /**
     * Uses half edge principle to enter two corresponding directed
     * edges into network structure.
     *
     * @param firstNodeId  The first node id.
     * @param secondNodeId The second node id.
     * @param edgeMap      The map where edges are stored.
     */
    private void storeEdge(int firstNodeId, int secondNodeId, Map<Integer, Set<Integer>> edgeMap) {
        Set<Integer> connectedNodes = edgeMap.get(firstNodeId);
        if (connectedNodes == null) {
            connectedNodes = new HashSet<>();
            edgeMap.put(firstNodeId, connectedNodes);
        }

        // Sets drop repeats, so "1, 2" followed by "2, 1" still leaves 1 -> {2} and 2 -> {1}.
        connectedNodes.add(secondNodeId);

        connectedNodes = edgeMap.get(secondNodeId);
        if (connectedNodes == null) {
            connectedNodes = new HashSet<>();
            edgeMap.put(secondNodeId, connectedNodes);
        }
        connectedNodes.add(firstNodeId);
    }


    /**
     * Call setLogDir before this, since each call overwrites the previous log in that directory.
     */
    public synchronized void createLog() {
        final File log = new File(logDir + File.separator + "randomEdgeMutation.log");
        try (FileWriter writer = new FileWriter(log);
             BufferedWriter out = new BufferedWriter(writer);) {
            out.append("Mutations initiated: " + mutations);
            out.newLine();
            out.append("Successful mutations: " + successful);
            out.newLine();
            out.append("Rejected mutations: " + (mutations - successful));
            out.newLine();
            out.newLine();
            out.append("Invalid mutation tries: " + invalid);
            out.newLine();
            out.newLine();
            out.append("Avg. invalid mutation tries per mutation: " + (float) invalid / mutations);
            out.newLine();
            out.flush();
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }

    public void setLogDir(String dir) {
        logDir = dir;
    }
}
