/*
 * Loads two spanning trees from text files, roots them and exports each as a DOT file, then
 * crosses them over and mutates the offspring, printing elapsed milliseconds and used heap for
 * each phase. The class also serves as the ICounter passed to both operators: the mutation reads
 * the current count as the new tree's id and then increases it. Each operator's log is written
 * last.
 */
import java.util.Random;

import operators.RandomEdgeMutation;
import operators.RandomPathCrossover;

import structures.SpanningTree;

import utils.ICounter;
import utils.TreeManipulationException;

public class TestRun implements ICounter {

    private static final int POPSIZE = 2;
    private static final int NODECOUNT = 20;
    private static final String OUTDIR = "output";
    private int count = 0;

    public static void main(String[] args) {
        TestRun tester = new TestRun();
        SpanningTree first = null;
        SpanningTree second = null;
        RandomPathCrossover strategy = new RandomPathCrossover(tester, OUTDIR, true);
        RandomEdgeMutation mutator = new RandomEdgeMutation(tester, "network.txt", 0.2f, OUTDIR, true);

        try {
        int mb = 1024 * 1024;
        long start = System.nanoTime();
        System.out.println("- Parsing tree into memory -");
        // Used heap is total minus free memory, divided by 1 MiB with integer division, so 1.9 MB
        // prints as 1.
        System.out.println("Memory before: "
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                .freeMemory()) / mb) + " MB");
            first = new SpanningTree("example_tree_1.txt", 1);
            System.out.println("Memory after first tree: "
                    + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                    .freeMemory()) / mb) + " MB");
            second = new SpanningTree("example_tree_2.txt", 2);
            System.out.println("Memory after second tree: "
                    + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                    .freeMemory()) / mb) + " MB");
        // Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 5,300,000 ns prints 5.
        System.out.println("Time: " + (System.nanoTime() - start) / 1000000);

        } catch (TreeManipulationException e) {
                System.err.println(e.getMessage());
                // Stop here because both trees would still be null and the calls below would fail.
                return;
        }

        try {
            first.setRoot(3);
            second.setRoot(1);
        } catch (TreeManipulationException e) {
            e.printStackTrace();
        }

        first.exportAsDotFile("output/first.dot", null);
        second.exportAsDotFile("output/second.dot", null);


        int mb = 1024 * 1024;
        long start = System.nanoTime();
        System.out.println("- Mating -");
        System.out.println("Memory before: "
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                .freeMemory()) / mb) + " MB");
        // The crossover's offspring list feeds the mutation directly.
        mutator.apply(strategy.mate(first, second, new Random()), new Random());
        System.out.println("Time: " + (System.nanoTime() - start) / 1000000);
        System.out.println("Memory: "
                + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                .freeMemory()) / mb) + " MB");
        // createLog builds its path from the log directory, so it must be set first.
        strategy.setLogDir(OUTDIR);
        strategy.createLog();
        mutator.setLogDir(OUTDIR);
        mutator.createLog();
    }


    @Override
    public void increase() {
        // Starts at 0, so the first mutated tree gets id 0.
        count++;
    }

    @Override
    public int getCount() {
        return count;
    }
}
