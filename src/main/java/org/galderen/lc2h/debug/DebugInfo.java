/*
 * Holds process-wide tallies of chunk, structure, feature and sphere checks and their outcomes,
 * for diagnostics. Each counter is a LongAdder, so many threads can increment with little
 * contention. A read sums the adder's cells, and reset clears every counter.
 */
package org.galderen.lc2h.debug;

import java.util.concurrent.atomic.LongAdder;

public final class DebugInfo {
    /**
     * Every counter starts at zero and only grows until reset.
     */
    private static final LongAdder chunksEarlyChecked = new LongAdder();
    private static final LongAdder structuresVetoed = new LongAdder();
    private static final LongAdder featuresVetoed = new LongAdder();

    private static final LongAdder structureChecks = new LongAdder();
    private static final LongAdder featureChecks = new LongAdder();
    private static final LongAdder sphereChecks = new LongAdder();
    private static final LongAdder sphereHits = new LongAdder();
    private static final LongAdder chunkChecks = new LongAdder();

    private static final LongAdder markedTrue = new LongAdder();
    private static final LongAdder precomputedTrue = new LongAdder();
    private static final LongAdder heuristicTrue = new LongAdder();
    private static final LongAdder namespaceAllowed = new LongAdder();

    private DebugInfo() {}

    // Increment methods
    public static void incChunksEarlyChecked() { chunksEarlyChecked.increment(); }
    /**
     * Each increment adds exactly one and never blocks the calling thread.
     */
    public static void incStructuresVetoed() { structuresVetoed.increment(); }
    public static void incFeaturesVetoed() { featuresVetoed.increment(); }
    public static void incStructureCheck() { structureChecks.increment(); }
    public static void incFeatureCheck() { featureChecks.increment(); }
    public static void incSphereCheck() { sphereChecks.increment(); }
    public static void incSphereHit() { sphereHits.increment(); }
    public static void incChunkCheck() { chunkChecks.increment(); }
    public static void incMarkedTrue() { markedTrue.increment(); }
    public static void incPrecomputedTrue() { precomputedTrue.increment(); }
    public static void incHeuristicTrue() { heuristicTrue.increment(); }
    public static void incNamespaceAllowed() { namespaceAllowed.increment(); }

    // Getter methods
    public static long getChunksEarlyChecked() { return chunksEarlyChecked.longValue(); }
    /**
     * longValue sums the adder's cells at call time, so increments happening during the read may
     * or may not be counted.
     */
    public static long getStructuresVetoed() { return structuresVetoed.longValue(); }
    public static long getFeaturesVetoed() { return featuresVetoed.longValue(); }
    public static long getStructureChecks() { return structureChecks.longValue(); }
    public static long getFeatureChecks() { return featureChecks.longValue(); }
    public static long getSphereChecks() { return sphereChecks.longValue(); }
    public static long getSphereHits() { return sphereHits.longValue(); }
    public static long getChunkChecks() { return chunkChecks.longValue(); }
    public static long getMarkedTrue() { return markedTrue.longValue(); }
    public static long getPrecomputedTrue() { return precomputedTrue.longValue(); }
    public static long getHeuristicTrue() { return heuristicTrue.longValue(); }
    public static long getNamespaceAllowed() { return namespaceAllowed.longValue(); }

    // Reset all counters
    public static void reset() {
        // The counters are reset one after another rather than atomically. A reader running at the
        // same time may see some zeroed and others not, and an increment made during a reset may
        // be lost.
        chunksEarlyChecked.reset();
        structuresVetoed.reset();
        featuresVetoed.reset();
        structureChecks.reset();
        featureChecks.reset();
        sphereChecks.reset();
        sphereHits.reset();
        chunkChecks.reset();
        markedTrue.reset();
        precomputedTrue.reset();
        heuristicTrue.reset();
        namespaceAllowed.reset();
    }
}
