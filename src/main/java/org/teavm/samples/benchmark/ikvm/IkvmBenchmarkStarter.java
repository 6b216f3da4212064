/*
 * Benchmarks a Scene simulation in one of two modes, chosen by the bench.mode system property.
 * Fixed mode times a warmup run and then equal batches of stepFixed on one scene, printing
 * per-batch, mean and best milliseconds per step plus the scene's checksum. Realtime mode loops
 * forever on calculate, adds up compute time and prints it once per wall-clock second, sleeping
 * whenever the scene reports that the next step is not yet due. Step counts come from positional
 * arguments first, then system properties, then the defaults.
 */
package org.teavm.samples.benchmark.ikvm;

import org.teavm.samples.benchmark.shared.Scene;

public class IkvmBenchmarkStarter {
    private static final int DEFAULT_WARMUP_STEPS = 600;
    private static final int DEFAULT_BATCH_STEPS = 200;
    private static final int DEFAULT_BATCHES = 12;

    public static void main(String[] args) throws InterruptedException {
        // Calling equals on the literal makes an unset property fall through to fixed mode instead
        // of failing.
        if ("realtime".equals(System.getProperty("bench.mode"))) {
            runRealtime();
        } else {
            runFixed(intArg(args, 0, "bench.warmup", DEFAULT_WARMUP_STEPS),
                    intArg(args, 1, "bench.batchSteps", DEFAULT_BATCH_STEPS),
                    intArg(args, 2, "bench.batches", DEFAULT_BATCHES));
        }
    }

    private static void runFixed(int warmupSteps, int batchSteps, int batches) {
        Scene scene = new Scene();
        System.out.println("[bench] fixed-work: warmup=" + warmupSteps + " steps, then "
                + batches + " batches of " + batchSteps + " steps (dt=0.01, 20 velocity / 40 position iterations)");

        // Warmup runs on the same scene, so the batches continue from its state, but its time is
        // left out of total and best.
        long warmupNanos = timeSteps(scene, warmupSteps);
        System.out.println("[bench] warmup " + warmupSteps + " steps in " + ms(warmupNanos)
                + " ms (" + msPerStep(warmupNanos, warmupSteps) + " ms/step)");

        long total = 0L;
        // Starting at Long.MAX_VALUE lets the first batch always become the best.
        long best = Long.MAX_VALUE;
        for (int i = 1; i <= batches; i++) {
            long nanos = timeSteps(scene, batchSteps);
            total += nanos;
            if (nanos < best) {
                best = nanos;
            }
            System.out.println("[bench] batch " + i + "/" + batches + ": " + ms(nanos)
                    + " ms (" + msPerStep(nanos, batchSteps) + " ms/step)");
        }
        int measuredSteps = batchSteps * batches;
        System.out.println("[bench] mean " + msPerStep(total, measuredSteps) + " ms/step over "
                + measuredSteps + " steps; best batch " + msPerStep(best, batchSteps) + " ms/step");
        System.out.println("[bench] checksum " + scene.checksum());
    }

    private static long timeSteps(Scene scene, int steps) {
        long t0 = System.nanoTime();
        scene.stepFixed(steps);
        return System.nanoTime() - t0;
    }

    private static String ms(long nanos) {
        return String.valueOf(nanos / 1_000_000.0);
    }

    private static String msPerStep(long nanos, int steps) {
        // Floating-point division, so 5,000,000 ns over 200 steps gives 0.025; zero steps yields
        // Infinity or NaN, not an exception.
        return String.valueOf(nanos / 1_000_000.0 / steps);
    }

    /**
     * A present but unparsable argument returns the fallback directly and skips the property;
     * getInteger also returns the fallback when the property is missing or not a number.
     */
    private static int intArg(String[] args, int index, String property, int fallback) {
        if (args != null && index < args.length) {
            try {
                return Integer.parseInt(args[index]);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return Integer.getInteger(property, fallback);
    }

    private static void runRealtime() throws InterruptedException {
        Scene scene = new Scene();

        int currentSecond = 0;
        long startMillisecond = System.currentTimeMillis();
        double timeSpentCalculating = 0;

        while (true) {
            long start = System.nanoTime();
            scene.calculate();
            long end = System.nanoTime();
            int second = (int) ((System.currentTimeMillis() - startMillisecond) / 1000);
            // The finished second is printed before this step's time is added, so the step that
            // crossed the boundary counts toward the new second.
            if (second > currentSecond) {
                System.out.println("Computing second " + second + " took " + (long) (timeSpentCalculating / 1_000_000)
                        + " ms");
                currentSecond = second;
                timeSpentCalculating = 0;
            }
            timeSpentCalculating += end - start;

            int sleepTime = scene.timeUntilNextStep();
            // A zero or negative wait means the next step is already due, so the loop runs again
            // at once.
            if (sleepTime > 0) {
                Thread.sleep(sleepTime);
            }
        }
    }
}
