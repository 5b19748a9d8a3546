/*
 * Wraps a payload with the chunk key used for coalescing, a score the scheduler may change, and
 * the creation time and sequence number used for promotion and tie-breaking.
 */
package org.galderen.lc2h.core.async;

import java.util.concurrent.atomic.AtomicLong;

import org.galderen.lc2h.logging.LCLogger;

public final class PriorityTask implements Comparable<PriorityTask> {
    /**
     * Shared by all instances, so seq gives a single creation order across tasks.
     */
    private static final AtomicLong SEQ = new AtomicLong(0);

    public final long chunkKey;
    public final PriorityTaskType type;
    /**
     * Volatile because the housekeeping thread changes it while worker threads read it.
     */
    public volatile double score;
    public final long enqueuedAt;
    public final long seq;
    private final Runnable payload;

    public PriorityTask(long chunkKey, PriorityTaskType type, double score, Runnable payload) {
        this.chunkKey = chunkKey;
        this.type = type;
        this.score = score;
        this.payload = payload;
        this.enqueuedAt = System.currentTimeMillis();
        this.seq = SEQ.getAndIncrement();
    }

    /**
     * Payload exceptions are logged and swallowed here, so the scheduler counts every run as
     * executed.
     */
    public void run() {
        try {
            payload.run();
        } catch (Throwable t) {
            LCLogger.warn("PriorityScheduler task failed: " + t.getMessage());
        }
    }

    @Override
    public int compareTo(PriorityTask o) {
        // Higher score first; if equal, older (lower seq) first
        int c = Double.compare(o.score, this.score);
        if (c != 0) return c;
        // Example: with equal scores of 0.5, the task with seq 3 sorts before the task with seq 7.
        return Long.compare(this.seq, o.seq);
    }
}
