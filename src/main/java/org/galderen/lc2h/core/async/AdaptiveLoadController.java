/*
 * Moves a shared throttle level up or down from load snapshots and turns it into a coalescing
 * delay and an optional override for the background-score threshold. Callers build a LoadSnapshot,
 * pass it to evaluate on the single instance, and use the delay in the returned Decision. Other
 * code reads the latest coalesce window and threshold through the accessors, which see the last
 * values evaluate wrote to the volatile fields. The level moves at most two steps per call, so the
 * response to load builds up over several evaluations.
 */
package org.galderen.lc2h.core.async;

import java.util.concurrent.atomic.AtomicLong;

final class AdaptiveLoadController {
    /**
     * Read once from the system property when the class loads and floored at 0;
     * currentCoalesceMillis still clamps the window to 5..80.
     */
    private static final long DEFAULT_COALESCE = Math.max(0L, Long.getLong("lc.precompute.coalesce_ms", 20L));
    private static final long MIN_COALESCE = 5L;
    private static final long MAX_COALESCE = 80L;

    private static final double CPU_TARGET = 0.75;
    private static final double CPU_RELAX = 0.55;
    private static final double CPU_HARD = 0.92;
    private static final double PRESSURE_TARGET = 0.70;
    private static final double PRESSURE_RELAX = 0.45;
    private static final double PRESSURE_HARD = 1.1;

    private final AtomicLong lastDecisionNanos = new AtomicLong(System.nanoTime());
    private volatile long coalesceMillis = DEFAULT_COALESCE;
    /**
     * NaN means no override, so effectiveBackgroundThreshold falls back to the configured value.
     */
    private volatile double overrideThreshold = Double.NaN;
    private volatile int throttleLevel = 0; // 0 (lightest) .. 5 (heaviest)

    private AdaptiveLoadController() {
    }

    static AdaptiveLoadController get() {
        return Holder.INSTANCE;
    }

    /**
     * Synchronized so two concurrent callers cannot lose an update to throttleLevel.
     */
    synchronized Decision evaluate(LoadSnapshot snapshot) {
        double cpu = snapshot.cpuLoad();
        if (!Double.isFinite(cpu) || cpu < 0.0) {
            cpu = 0.0;
        }
        int capacity = snapshot.capacity();
        // Example: 4 threads give a capacity of 96, so 72 pending is a ratio of 0.75, above
        // PRESSURE_TARGET and therefore elevated. The background queue is measured against half
        // the capacity, 48.
        double pendingRatio = capacity <= 0 ? 0.0 : (double) snapshot.pending() / capacity;
        double backgroundRatio = capacity <= 0 ? 0.0 : (double) snapshot.backgroundQueue() / Math.max(1, capacity / 2);

        boolean hardPressure = cpu >= CPU_HARD || pendingRatio >= PRESSURE_HARD || backgroundRatio >= PRESSURE_HARD;
        boolean elevated = cpu >= CPU_TARGET || pendingRatio >= PRESSURE_TARGET || backgroundRatio >= PRESSURE_TARGET;

        if (hardPressure) {
            throttleLevel = Math.min(5, throttleLevel + 2);
        } else if (elevated) {
            throttleLevel = Math.min(5, throttleLevel + 1);
        } else if (cpu <= CPU_RELAX && pendingRatio <= PRESSURE_RELAX) {
            throttleLevel = Math.max(0, throttleLevel - 1);
        } else if (throttleLevel > 0 && cpu <= CPU_TARGET && pendingRatio <= PRESSURE_TARGET * 0.8) {
            throttleLevel = Math.max(0, throttleLevel - 1);
        }

        // Adds 12 ms per level to the default of 20: level 2 gives 44, and level 5 gives 80, the
        // cap.
        long targetCoalesce = clamp(DEFAULT_COALESCE + throttleLevel * 12L, MIN_COALESCE, MAX_COALESCE);
        coalesceMillis = targetCoalesce;

        double threshold;
        if (throttleLevel >= 4) {
            threshold = 0.82;
        } else if (throttleLevel == 3) {
            threshold = 0.72;
        } else if (throttleLevel == 2) {
            threshold = 0.62;
        } else if (throttleLevel == 1) {
            threshold = 0.55;
        } else if (cpu <= 0.45 && pendingRatio <= 0.35) {
            threshold = 0.45;
        } else {
            threshold = Double.NaN;
        }
        overrideThreshold = threshold;

        // The extra delay is added after clamping, so level 5 can return 105 ms.
        long delay = targetCoalesce;
        if (throttleLevel >= 4) {
            delay += 25;
        } else if (throttleLevel >= 2) {
            delay += 10;
        }

        lastDecisionNanos.set(System.nanoTime());
        return new Decision(delay, throttleLevel, pendingRatio, cpu);
    }

    /**
     * Configured values of 0 or below, 1 or above, or non-finite are replaced by 0.5.
     */
    double effectiveBackgroundThreshold(double configured) {
        double override = overrideThreshold;
        if (!Double.isNaN(override)) {
            return clamp(override, 0.0, 1.0);
        }
        if (!Double.isFinite(configured) || configured <= 0.0 || configured >= 1.0) {
            return 0.5;
        }
        return configured;
    }

    long currentCoalesceMillis() {
        return clamp(coalesceMillis, MIN_COALESCE, MAX_COALESCE);
    }

    int throttleLevel() {
        return throttleLevel;
    }

    /**
     * Time since the last evaluate, or since construction if evaluate has not run yet.
     */
    long lastDecisionAgoNanos() {
        return System.nanoTime() - lastDecisionNanos.get();
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable result of one evaluate call, holding the suggested delay and the inputs that
     * produced it.
     */
    static final class Decision {
        private final long delayMillis;
        private final int throttleLevel;
        private final double pendingRatio;
        private final double cpuLoad;

        Decision(long delayMillis, int throttleLevel, double pendingRatio, double cpuLoad) {
            this.delayMillis = delayMillis;
            this.throttleLevel = throttleLevel;
            this.pendingRatio = pendingRatio;
            this.cpuLoad = cpuLoad;
        }

        long delayMillis() {
            return delayMillis;
        }

        int throttleLevel() {
            return throttleLevel;
        }

        double pendingRatio() {
            return pendingRatio;
        }

        double cpuLoad() {
            return cpuLoad;
        }
    }

    /**
     * Negative counts become 0 and the thread count becomes at least 1; cpuLoad is stored as given
     * and is cleaned up only in evaluate.
     */
    static final class LoadSnapshot {
        private final int pending;
        private final int backgroundQueue;
        private final int batchQueue;
        private final int totalThreads;
        private final double cpuLoad;

        LoadSnapshot(int pending, int backgroundQueue, int batchQueue, int totalThreads, double cpuLoad) {
            this.pending = Math.max(0, pending);
            this.backgroundQueue = Math.max(0, backgroundQueue);
            this.batchQueue = Math.max(0, batchQueue);
            this.totalThreads = Math.max(1, totalThreads);
            this.cpuLoad = cpuLoad;
        }

        int pending() {
            return pending;
        }

        int backgroundQueue() {
            return backgroundQueue;
        }

        int batchQueue() {
            return batchQueue;
        }

        int totalThreads() {
            return totalThreads;
        }

        double cpuLoad() {
            return cpuLoad;
        }

        /**
         * 24 slots per thread with a minimum of 32: one thread gives 32, two give 48.
         */
        int capacity() {
            return Math.max(32, totalThreads * 24);
        }
    }

    /**
     * Holder idiom: the instance is created on the first get call, and class initialization makes
     * that creation thread-safe.
     */
    private static final class Holder {
        private static final AdaptiveLoadController INSTANCE = new AdaptiveLoadController();
    }
}
