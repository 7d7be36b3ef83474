/*
 * Checks re-rooting, the cycle refusal in setParent and the rejection of bad tree files, using
 * example_tree_1.txt from the working directory and files written into a temporary folder.
 */
package structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.NodeRelationException;
import utils.TreeManipulationException;

public class SpanningTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rerootedTreeWrittenAndReadBackKeepsItsParents() throws Exception {
        SpanningTree tree = new SpanningTree("example_tree_1.txt", 1);
        // In the example tree, 3's parent is 2 and 2's parent is 1; re-rooting at 3 reverses that
        // path, so node 1 now hangs two levels below 3.
        tree.setRoot(3);
        assertNull(tree.getNode(3).getParentId());
        assertEquals(Integer.valueOf(2), tree.getNode(1).getParentId());
        assertEquals(2, tree.getNode(1).getLevel());
        String exported = new File(folder.getRoot(), "rerooted").getPath();
        // The ", " delimiter matches what the reading constructor accepts, so the file can be read
        // straight back.
        tree.exportToFile(exported, ", ");
        SpanningTree readBack = new SpanningTree(exported, 5);
        assertEquals(tree.getNodes().size(), readBack.getNodes().size());
        for (Node node : tree.getNodes()) {
            // Matching parents show that the read-back tree took 3 as its root, as the only node
            // never written as a child.
            assertEquals(node.getParentId(), readBack.getNode(node.getId()).getParentId());
        }
    }

    @Test
    public void setParentRefusesCycleAndKeepsTheTree() throws Exception {
        SpanningTree tree = new SpanningTree("example_tree_1.txt", 1);
        Node node = tree.getNode(2);
        // Node 2 itself and node 4 both fail, because the check walks up from the new parent and
        // meets node 2.
        for (Node below : new Node[] {node, tree.getNode(4)}) {  // 4 -> 3 -> 2
            try {
                node.setParent(below);
                fail("cycle accepted");
            } catch (NodeRelationException expected) {
                assertEquals(Integer.valueOf(1), node.getParentId());
            }
        }
    }

    @Test
    public void unknownRootAndBadTreeFilesThrow() throws Exception {
        try {
            new SpanningTree("example_tree_1.txt", 1).setRoot(99);
            fail("unknown root accepted");
        } catch (TreeManipulationException expected) {
            // the tree has no node 99
        }
        // In order: no file, a non-number, three values on one line, node 2 becoming the parent of
        // its own parent, two roots (2 and 4), and node 1 given a second parent.
        String[] badTrees = {null, "1, x", "1, 2, 3", "1, 2\n2, 1", "1, 2\n3, 4", "1, 2\n1, 3"};
        for (String content : badTrees) {
            File file = new File(folder.getRoot(), "bad.txt");
            file.delete();
            if (content != null) {
                Files.write(file.toPath(), content.getBytes());
            }
            try {
                new SpanningTree(file.getPath(), 1);
                fail("accepted " + content);
            } catch (TreeManipulationException expected) {
                // missing, malformed, cycle, two roots, two parents
            }
        }
    }
}
