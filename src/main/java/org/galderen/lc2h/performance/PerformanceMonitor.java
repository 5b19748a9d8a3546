/*
 * Keeps per-operation statistics in a concurrent map, creating an entry on the first record for
 * each name. Count and total use LongAdder to absorb contended increments, and the maximum is
 * raised atomically. recordChunkGeneration files its timings under "chunk_generation".
 */
package org.galderen.lc2h.performance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.galderen.lc2h.config.MultithreadingConfig;

/**
 * Count, total and maximum time per operation, kept only while ENABLE_PERFORMANCE_MONITORING is on.
 */
public final class PerformanceMonitor {
    private static final ConcurrentHashMap<String, OperationStats> operations = new ConcurrentHashMap<>();

    private PerformanceMonitor() {}

    public static void recordOperationTime(String operation, long nanos) {
        // The flag is read on each call, so switching it off stops new records but keeps the
        // totals already gathered.
        if (!MultithreadingConfig.ENABLE_PERFORMANCE_MONITORING) return;
        OperationStats stats = operations.computeIfAbsent(operation, k -> new OperationStats());
        stats.count.increment();
        stats.totalNanos.add(nanos);
        // For example, with a stored maximum of 5 ms, a 3 ms record leaves 5 ms and a 7 ms record
        // raises it to 7 ms.
        stats.maxNanos.accumulateAndGet(nanos, Math::max);
    }

    public static void recordChunkGeneration(long nanos) {
        recordOperationTime("chunk_generation", nanos);
    }

    private static final class OperationStats {
        final LongAdder count = new LongAdder();
        final LongAdder totalNanos = new LongAdder();
        final AtomicLong maxNanos = new AtomicLong();
    }
}
