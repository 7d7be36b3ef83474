/*
 * Runs Converter's main on a small name-based friend list and on a wrong argument count. It
 * captures standard output or standard error to check the printed messages, together with the
 * numeric edge file and its .mapping file.
 */
package melbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertsNamesToNumbersAndCountsSpecialEdges() throws Exception {
        File source = folder.newFile("friends.txt");
        // Names are numbered in order of first appearance (alice 1, bob 2, carol 3), with a space
        // or ", " between them. The empty line is skipped, "carol carol" is dropped as a self
        // reference, and "bob alice" is still written as "2, 1" while being counted as a double
        // edge.
        Files.write(source.toPath(), Arrays.asList("alice bob", "bob, carol", "", "carol carol", "bob alice"));
        File target = new File(folder.getRoot(), "friends_numeric.txt");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            Converter.main(new String[] {source.getPath(), target.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(Arrays.asList("1, 2", "2, 3", "2, 1"), Files.readAllLines(target.toPath()));
        assertEquals(Arrays.asList("1, alice", "2, bob", "3, carol"),
                Files.readAllLines(new File(target.getPath() + ".mapping").toPath()));
        assertTrue(printed.toString().contains("3 nodes have been found"));
        assertTrue(printed.toString().contains("3 edges created (1 double edges)."));
        assertTrue(printed.toString().contains("1 self references found"));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            Converter.main(new String[] {"only-one"});
        } finally {
            System.setErr(stderr);
        }
        assertTrue(printed.toString().contains("Usage: <command> source file target file"));
    }
}
