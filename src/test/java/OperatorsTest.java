/*
 * Exercises the crossover and mutation operators on the example trees and the network file in the
 * working directory, and on tiny trees written into a temporary folder. Helper methods reduce each
 * tree to a set of undirected edge keys, so results compare equal whichever node is the root.
 * Exported edge lists are read back through the SpanningTree constructor. Each operator's log is
 * written with setLogDir and createLog before its first lines are checked. The seeded Random(1)
 * makes every run repeatable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import operators.RandomEdgeMutation;
import operators.RandomPathCrossover;

import structures.Node;
import structures.SpanningTree;

import utils.MutationAbortException;

public class OperatorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // TestRun is the ICounter that the programs hand to both operators.
    private final TestRun counter = new TestRun();

    /**
     * Puts the smaller id first, so the links 3 to 1 and 1 to 3 both give the key "1-3".
     */
    private static String edgeKey(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    /**
     * Collects one key for each child-parent link and skips the root, so a tree and the same tree
     * re-rooted give equal sets.
     */
    private static Set<String> edges(SpanningTree tree) {
        Set<String> result = new HashSet<>();
        for (Node node : tree.getNodes()) {
            if (node.getParent() != null) {
                result.add(edgeKey(node.getId(), node.getParentId()));
            }
        }
        return result;
    }

    /**
     * Returns the first file in the folder whose name starts with the prefix, skipping the .dot
     * drawing written under the same name; the tree id -1 is never checked.
     */
    private SpanningTree exported(String prefix) throws Exception {
        for (File file : folder.getRoot().listFiles()) {
            if (file.getName().startsWith(prefix) && !file.getName().endsWith(".dot")) {
                // the constructor refuses anything but one tree with one root and no cycle
                return new SpanningTree(file.getPath(), -1);
            }
        }
        throw new AssertionError("not exported: " + prefix);
    }

    private String write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        // getBytes uses the platform charset, which is enough here because every content passed in
        // is made of digits, letters, commas, spaces and newlines.
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    private String log(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
    }

    @Test
    public void crossoverExportsNumberedOffspringMadeOfParentEdges() throws Exception {
        SpanningTree first = new SpanningTree("example_tree_1.txt", 1);
        SpanningTree second = new SpanningTree("example_tree_2.txt", 2);
        Set<String> parentEdges = edges(first);
        parentEdges.addAll(edges(second));
        RandomPathCrossover crossover = new RandomPathCrossover(counter, folder.getRoot().getPath(), true);
        List<SpanningTree> offspring = crossover.apply(Arrays.asList(first, second), new Random(1));
        assertEquals(2, offspring.size());
        // The counter is a field, but JUnit 4 builds a new test instance for each method, so every
        // test starts from its own counter at 0.
        assertEquals(2, counter.getCount());
        for (int id = 0; id < 2; id++) {
            SpanningTree child = offspring.get(id);
            assertEquals(id, child.getId());
            // Offspring i is exported under a name starting with off_i_[ and must hold the same
            // edges as the tree that apply returned.
            SpanningTree readBack = exported("off_" + id + "_[");
            assertEquals(edges(child), edges(readBack));
            assertEquals(20, readBack.getNodes().size());
            // Every offspring edge must come from one of the two parents, in either direction.
            assertTrue(parentEdges.containsAll(edges(child)));
        }
        crossover.setLogDir(folder.getRoot().getPath());
        crossover.createLog();
        assertTrue(log("randomPath.log").startsWith("Matings done: 1" + System.lineSeparator() + "Successful matings: 1"));
    }

    @Test
    public void crossoverPassesSmallTreesAndOddCandidateThrough() throws Exception {
        SpanningTree first = new SpanningTree(write("a", "1, 2"), 1);
        // Both files hold the same single edge, with nodes 1 and 2 swapping the root role.
        SpanningTree second = new SpanningTree(write("b", "2, 1"), 2);
        RandomPathCrossover crossover = new RandomPathCrossover(counter, folder.getRoot().getPath(), true);
        // The list holds the very same two objects, since SpanningTree keeps Object's identity
        // equals; with these two-node trees nothing is counted.
        assertEquals(Arrays.asList(first, second), crossover.mate(first, second, new Random(1)));
        // A single candidate has no partner and comes back as the same object.
        assertSame(first, crossover.apply(Collections.singletonList(first), new Random(1)).get(0));
        assertEquals(0, counter.getCount());
    }

    @Test
    public void mutationExportsNumberedTreeOfNetworkEdges() throws Exception {
        Set<String> networkEdges = new HashSet<>();
        for (String line : Files.readAllLines(new File("network.txt").toPath())) {
            // network.txt separates the two ends of each line with ", ".
            String[] ends = line.split(", ");
            networkEdges.add(edgeKey(Integer.parseInt(ends[0]), Integer.parseInt(ends[1])));
        }
        SpanningTree tree = new SpanningTree("example_tree_1.txt", 1);
        Set<String> before = edges(tree);
        RandomEdgeMutation mutation = new RandomEdgeMutation(counter, "network.txt", 1f, folder.getRoot().getPath(), true);
        SpanningTree mutated = mutation.apply(Collections.singletonList(tree), new Random(1)).get(0);
        // The mutation works on a copy: the input keeps its edges, and the result gets id 0.
        assertNotSame(tree, mutated);
        assertEquals(before, edges(tree));
        assertEquals(0, mutated.getId());
        assertEquals(1, counter.getCount());
        assertEquals(edges(mutated), edges(exported("off_0_[1]_mutated")));
        assertTrue(new File(folder.getRoot(), "off_0_[1]_mutated.dot").isFile());
        // Each edge of the mutated tree must exist in the network, in either direction.
        assertTrue(networkEdges.containsAll(edges(mutated)));
        mutation.setLogDir(folder.getRoot().getPath());
        mutation.createLog();
        assertTrue(log("randomEdgeMutation.log").startsWith("Mutations initiated: 19"));
    }

    @Test
    public void mutationKeepsUnchangedTreeAndRefusesBadNetworks() throws Exception {
        SpanningTree tree = new SpanningTree(write("tree", "1, 2"), 1);
        String network = write("network", "1, 2");
        // With 0f the tree is returned as the same object.
        assertSame(tree, new RandomEdgeMutation(counter, network, 0f, null, false).apply(
                Collections.singletonList(tree), new Random(1)).get(0));
        // node 1 has no other neighbour than its parent, so the mutation is rejected
        RandomEdgeMutation rejecting = new RandomEdgeMutation(counter, network, 1f, null, false);
        assertSame(tree, rejecting.mutate(tree, new Random(1)));
        rejecting.setLogDir(folder.getRoot().getPath());
        rejecting.createLog();
        assertTrue(log("randomEdgeMutation.log").contains("Rejected mutations: 1"));
        // A path that does not exist and a line holding a non-number both make the constructor
        // throw.
        for (String bad : new String[] {"missing", write("bad", "1, x")}) {
            try {
                new RandomEdgeMutation(counter, bad, 1f, null, false);
                fail("network accepted: " + bad);
            } catch (MutationAbortException expected) {
                // missing or malformed network file
            }
        }
    }
}
