import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Runs TestRun from the project's root on the shipped data, as its start command does.
 */
public class TestRunTest {

    @Test
    public void mainWritesDotFilesAndBothLogs() {
        File outDir = new File("output");
        outDir.mkdirs();
        String[] written = {"first.dot", "second.dot", "randomPath.log", "randomEdgeMutation.log"};
        for (String name : written) {
            new File(outDir, name).delete();
        }
        TestRun.main(new String[0]);
        for (String name : written) {
            assertTrue(name, new File(outDir, name).isFile());
        }
    }
}
