/*
 * Exercises IkvmBenchmarkStarter.main by redirecting System.out into a buffer and matching the
 * printed report. Positional arguments give warmup steps, steps per batch and batch count in that
 * order, and any that are missing fall back to bench.* system properties. Each test gets fresh
 * capture in captureOut, and restore puts back stdout and clears the properties so settings don't
 * leak between tests. The realtime test runs main on its own thread and stops it by interrupting
 * its sleep.
 */
package org.teavm.samples.benchmark.ikvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IkvmBenchmarkStarterTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void captureOut() {
        originalOut = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(originalOut);
        // Properties are global to the JVM, so a value set by one test would otherwise change the
        // counts seen by later ones.
        for (String name : new String[] {"bench.mode", "bench.warmup", "bench.batchSteps", "bench.batches"}) {
            System.clearProperty(name);
        }
    }

    private String run(String... args) throws InterruptedException {
        out.reset();
        IkvmBenchmarkStarter.main(args);
        return out.toString();
    }

    private String checksum(String... args) throws InterruptedException {
        String text = run(args);
        // Cutting from the checksum line drops the timing lines before it, which differ between
        // runs. A missing line makes indexOf return -1, and substring then throws.
        return text.substring(text.indexOf("[bench] checksum "));
    }

    @Test
    public void fixedWorkRunPrintsBatchesMeanAndChecksum() throws InterruptedException {
        String text = run("5", "3", "2");
        assertTrue(text, text.contains("warmup=5 steps, then 2 batches of 3 steps"));
        assertTrue(text, text.contains("[bench] batch 1/2: "));
        assertTrue(text, text.contains("[bench] batch 2/2: "));
        // Two batches of 3 steps give 6 measured steps.
        assertTrue(text, text.contains(" ms/step over 6 steps; best batch "));
        assertTrue(text, text.matches("(?s).*\\[bench\\] checksum -?\\d+\\.\\d+.*"));
    }

    @Test
    public void positionalCountsOverridePropertiesAndUnparsableOnesGiveDefault() throws InterruptedException {
        System.setProperty("bench.warmup", "3");
        System.setProperty("bench.batchSteps", "9");
        System.setProperty("bench.batches", "1");
        String text = run("x", "2");
        // "x" can't be parsed, so warmup falls to its default of 600. "2" replaces the batchSteps
        // property of 9, and the batch count still comes from the property because no third
        // argument is given.
        assertTrue(text, text.contains("warmup=600 steps, then 1 batches of 2 steps"));
    }

    @Test
    public void checksumRepeatsForSameCountsAndChangesWithThem() throws InterruptedException {
        String first = checksum("20", "5", "2");
        assertEquals(first, checksum("20", "5", "2"));
        // A third batch adds 5 more steps, so the final body positions and the checksum differ.
        assertNotEquals(first, checksum("20", "5", "3"));
    }

    @Test
    public void realtimeRunReportsEachSecondUntilInterrupted() throws InterruptedException {
        System.setProperty("bench.mode", "realtime");
        Thread runner = new Thread(() -> {
            try {
                IkvmBenchmarkStarter.main(new String[0]);
            } catch (InterruptedException e) {
                // Interrupting the sleep is how the test stops the run.
            }
        });
        runner.start();
        long deadline = System.currentTimeMillis() + 10_000;
        // Output is polled every 50 ms under a 10 s deadline, so a run that never reports fails
        // the test instead of hanging it.
        while (!out.toString().contains("Computing second 1 took ") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        runner.interrupt();
        // The join is bounded, and the isAlive check below turns a run that ignores the interrupt
        // into a failure.
        runner.join(5_000);
        // Stepping the scene for a whole second takes at least a millisecond.
        assertTrue(out.toString(), out.toString().matches("(?s)Computing second 1 took [1-9]\\d* ms.*"));
        assertFalse(runner.isAlive());
    }
}
