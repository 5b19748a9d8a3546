/*
 * Wraps a Callable with a priority level, a domain label and a creation time, and orders tasks so
 * that a least-first queue yields HIGH before NORMAL before LOW, and older tasks before newer ones
 * within a level.
 */
package org.galderen.lc2h.core.threading;

import java.util.concurrent.Callable;

public class AsyncTask<T> implements Comparable<AsyncTask<?>> {
    private final Callable<T> callable;
    private final Priority priority;
    private final String domain;
    private final long createdAt;

    /**
     * Declaration order matters: compareTo uses ordinal, so HIGH (0) sorts ahead of LOW (2).
     */
    public enum Priority {
        HIGH, NORMAL, LOW
    }

    public AsyncTask(Callable<T> callable, Priority priority, String domain) {
        this.callable = callable;
        this.priority = priority;
        this.domain = domain;
        // A nanoTime reading, used only for relative ordering; two tasks created in the same tick
        // compare equal.
        this.createdAt = System.nanoTime();
    }

    public Callable<T> getCallable() { return callable; }
    public Priority getPriority() { return priority; }
    public String getDomain() { return domain; }
    public long getCreatedAt() { return createdAt; }

    @Override
    public int compareTo(AsyncTask<?> o) {
        // Higher priority first, then earlier creation first
        int p = this.priority.ordinal() - o.priority.ordinal();
        if (p != 0) return p;
        return Long.compare(this.createdAt, o.createdAt);
    }
}
