/*
 * Keeps static, process-wide render counters and frame timing that other render code updates and
 * reads. beginFrame stamps the frame start and zeroes that frame's mesh spending, spendMeshNanos
 * adds to it, and meshBudgetExhausted compares the total with a budget. endFrame folds the frame's
 * duration into a moving average, which effectiveMeshBudgetMs and isLagging read. maybeLog clears
 * the counters at most once per second, logging them first when debug logging is on.
 */
package com.evmetix.render;

import com.evmetix.config.FastRenderConfig;

import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

public final class RenderStats {
    private RenderStats() {}

    public static final LongAdder CULLED_ENTITIES = new LongAdder();
    public static final LongAdder CULLED_BLOCK_ENTITIES = new LongAdder();
    public static final LongAdder DROPPED_PARTICLES = new LongAdder();
    public static final LongAdder SKIPPED_PASSES = new LongAdder();
    public static final LongAdder DEFERRED_SECTIONS = new LongAdder();

    /**
     * Starting at 16.6 puts the first frames in the 12–25 ms band, so the budget is 1.5 times the
     * base until real timings arrive.
     */
    private static volatile double avgFrameMs = 16.6;
    private static volatile long frameStartNanos;
    private static volatile long frameMeshSpentNanos;
    private static volatile long terrainEpoch;

    private static long lastLogNanos;

    public static void beginFrame() {
        frameStartNanos = System.nanoTime();
        frameMeshSpentNanos = 0L;
    }

    public static void bumpTerrainEpoch() {
        terrainEpoch++;
    }

    public static long terrainEpoch() {
        return terrainEpoch;
    }

    public static void endFrame() {
        long dt = System.nanoTime() - frameStartNanos;
        double ms = dt / 1_000_000.0;
        // Each frame has a 5% weight; from 16.6, a 40 ms frame gives 15.77 + 2.0 = 17.77 ms.
        avgFrameMs = avgFrameMs * 0.95 + ms * 0.05;
    }

    public static long meshSpentNanos() {
        return frameMeshSpentNanos;
    }

    public static void spendMeshNanos(long nanos) {
        frameMeshSpentNanos += nanos;
    }

    public static boolean meshBudgetExhausted(double budgetMs) {
        // A budget of 2.5 ms becomes 2,500,000 ns, and the result turns true once the frame's
        // spending reaches that total.
        long budget = (long) (budgetMs * 1_000_000.0);
        return frameMeshSpentNanos >= budget;
    }

    /**
     * Scales the base mesh budget by the rolling average frame time: short frames
     * get a larger budget, long frames a smaller one.
     */
    public static double effectiveMeshBudgetMs(double baseMs) {
        double avg = avgFrameMs;
        // With a 10 ms average and a 2 ms base, the 12 ms band applies and the result is 6 ms.
        if (avg < 4.0)  return baseMs * 8.0;
        if (avg < 6.0)  return baseMs * 6.0;
        if (avg < 12.0) return baseMs * 3.0;
        if (avg < 25.0) return baseMs * 1.5;
        if (avg < 30.0) return baseMs;
        if (avg < 45.0) return baseMs * 0.6;
        return baseMs * 0.25;
    }

    public static double avgFrameMs() {
        return avgFrameMs;
    }

    public static boolean isLagging(double thresholdMs) {
        return avgFrameMs > thresholdMs;
    }

    public static void maybeLog(FastRenderConfig cfg, Logger log) {
        long now = System.nanoTime();
        // Within one second of the last pass nothing is reset, so counts keep adding up across
        // that window.
        if (now - lastLogNanos < 1_000_000_000L) return;
        lastLogNanos = now;
        if (FastRenderConfig.DEBUG_LOGGING) {
            log.info("[Evmetix] avgFrame={}ms hooks={} culledEntities={} culledBlockEntities={} droppedParticles={} skippedPasses={} deferredSections={}",
                    String.format("%.2f", avgFrameMs),
                    FastRenderHooks.summarize(),
                    CULLED_ENTITIES.sumThenReset(),
                    CULLED_BLOCK_ENTITIES.sumThenReset(),
                    DROPPED_PARTICLES.sumThenReset(),
                    SKIPPED_PASSES.sumThenReset(),
                    DEFERRED_SECTIONS.sumThenReset());
        } else {
            // With logging off, the counters are still cleared so they stay limited to one window.
            CULLED_ENTITIES.reset();
            CULLED_BLOCK_ENTITIES.reset();
            DROPPED_PARTICLES.reset();
            SKIPPED_PASSES.reset();
            DEFERRED_SECTIONS.reset();
        }
    }
}
