/*
 * Holds chunk snapshots in two ways: a per-thread current snapshot that callers set and clear, and
 * a shared map keyed by ChunkCoord that other threads can read or wait on. publish records each
 * coord in PUBLISHED_ORDER beside the map and evicts the oldest entries once more than 512 are
 * held. removePublished drops a coord from both. A thread using setSnapshot needs to call clear,
 * or the ThreadLocal keeps the snapshot for that thread's life.
 */
package org.galderen.lc2h.util;

public final class SnapshotManager {
    private static final ThreadLocal<ChunkSnapshot> CURRENT = new ThreadLocal<>();
    private static final java.util.concurrent.ConcurrentHashMap<ChunkCoord, ChunkSnapshot> PUBLISHED = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.ConcurrentLinkedQueue<ChunkCoord> PUBLISHED_ORDER = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static final int MAX_PUBLISHED_SNAPSHOTS = 512;

    public static void setSnapshot(ChunkSnapshot snap) {
        CURRENT.set(snap);
    }

    public static ChunkSnapshot getSnapshot() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static void publish(ChunkCoord coord, ChunkSnapshot snap) {
        if (coord == null || snap == null) return;
        // Re-publishing a coord moves it to the back of the order queue, so the queue holds each
        // coord once and a fresh snapshot is evicted last.
        PUBLISHED.put(coord, snap);
        try {
            PUBLISHED_ORDER.remove(coord);
            PUBLISHED_ORDER.add(coord);
            prunePublishedIfNeeded();
        } catch (Throwable ignored) {
        }
    }

    public static ChunkSnapshot fetchPublished(ChunkCoord coord) {
        return PUBLISHED.get(coord);
    }

    /**
     * Polls every 5 ms until a snapshot appears or timeoutMs passes, so 100 ms allows about 20
     * looks. A timeout of zero or less returns null without looking. An interrupt restores the
     * flag and returns null.
     */
    public static ChunkSnapshot waitForPublished(ChunkCoord coord, long timeoutMs) {
        long start = System.currentTimeMillis();
        while ((System.currentTimeMillis() - start) < timeoutMs) {
            ChunkSnapshot s = PUBLISHED.get(coord);
            if (s != null) return s;
            try {
                java.util.concurrent.TimeUnit.MILLISECONDS.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    public static void removePublished(ChunkCoord coord) {
        if (coord != null) {
            PUBLISHED.remove(coord);
            try {
                PUBLISHED_ORDER.remove(coord);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void prunePublishedIfNeeded() {
        try {
            // Evicts in publish order until at most 512 remain.
            while (PUBLISHED.size() > MAX_PUBLISHED_SNAPSHOTS) {
                ChunkCoord oldest = PUBLISHED_ORDER.poll();
                // An empty order queue while the map is still over the limit ends pruning instead
                // of looping forever.
                if (oldest == null) {
                    return;
                }
                PUBLISHED.remove(oldest);
            }
        } catch (Throwable ignored) {
        }
    }
}
