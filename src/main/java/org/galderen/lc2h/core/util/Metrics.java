/*
 * Keeps one LongAdder per counter name in a process-wide map; increment creates the adder on first
 * use, so a new name starts from zero.
 */
package org.galderen.lc2h.core.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Process-wide named counters; increments are lock-free.
 */
public final class Metrics {
    private static final ConcurrentHashMap<String, LongAdder> counters = new ConcurrentHashMap<>();

    private Metrics() {}

    public static void increment(String name) {
        counters.computeIfAbsent(name, k -> new LongAdder()).increment();
    }
}
