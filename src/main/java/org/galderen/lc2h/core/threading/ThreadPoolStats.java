/*
 * Counts submitted and completed tasks with LongAdder, which suits many threads incrementing at
 * once. The totals are summed when read.
 */
package org.galderen.lc2h.core.threading;

import java.util.concurrent.atomic.LongAdder;

public class ThreadPoolStats {

    private final LongAdder submitted = new LongAdder();
    private final LongAdder completed = new LongAdder();
    private volatile long lastReset = System.currentTimeMillis();

    public void incrementSubmitted() {
        submitted.increment();
    }

    public void incrementCompleted() {
        completed.increment();
    }

    public long getSubmitted() {
        return submitted.sum();
    }

    public long getCompleted() {
        return completed.sum();
    }

    /**
     * Only the uptime clock restarts; the submitted and completed counts keep their totals.
     */
    public void reset() {
        lastReset = System.currentTimeMillis();
    }

    public long getUptimeMs() {
        return System.currentTimeMillis() - lastReset;
    }
}
