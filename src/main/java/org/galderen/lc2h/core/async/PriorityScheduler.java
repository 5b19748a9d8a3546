/*
 * Runs chunk tasks on two fixed worker pools: a foreground pool fed from a score-ordered heap and
 * a background pool fed from a FIFO queue. submit records each task in a map keyed by chunk key,
 * keeping the higher-scoring task when keys collide, then routes it by score against a threshold.
 * Workers resolve every polled entry back through that map, so a key runs once even when stale
 * copies sit in both queues. A housekeeping thread raises the score of tasks that wait too long
 * and damps the top of a crowded heap. start must be called before submit accepts anything.
 */
package org.galderen.lc2h.core.async;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;

public class PriorityScheduler {

    /**
     * Fallback used when the configured threshold is not a finite number strictly between 0 and 1.
     */
    private static final double DEFAULT_BACKGROUND_THRESHOLD = 0.5;

    private final int foregroundThreads;
    private final int backgroundThreads;
    private final int foregroundBatchSize;
    private final long promotionDelayMs;
    private final int maxPriorityQueueSize;

    /**
     * Ordered by PriorityTask.compareTo, so poll returns the highest score, then the oldest.
     */
    private final PriorityBlockingQueue<PriorityTask> priorityQueue = new PriorityBlockingQueue<>();
    private final BlockingQueue<PriorityTask> backgroundQueue = new LinkedBlockingQueue<>();
    /**
     * Holds one pending task per chunk key; workers remove the entry when they take that key, so a
     * task present here has not yet run.
     */
    private final ConcurrentHashMap<Long, PriorityTask> coalesceMap = new ConcurrentHashMap<>();

    private final ExecutorService foregroundPool;
    private final ExecutorService backgroundPool;
    private final ScheduledExecutorService housekeeper = Executors.newSingleThreadScheduledExecutor(r ->
            new Thread(r, "priority-scheduler-hk"));

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong tasksSubmitted = new AtomicLong(0);
    private final AtomicLong tasksExecuted = new AtomicLong(0);
    private final AtomicLong foregroundExecuted = new AtomicLong(0);
    private final AtomicLong backgroundExecuted = new AtomicLong(0);
    private final AtomicInteger dropped = new AtomicInteger(0);
    private final AtomicLong backgroundSubmitted = new AtomicLong(0);
    private final AtomicLong duplicatesCancelled = new AtomicLong(0);
    private final AdaptiveLoadController adaptiveController = AdaptiveLoadController.get();

    /**
     * Example: a configured 1.5 or NaN becomes 0.5 before the adaptive controller adjusts it.
     */
    private double resolveBackgroundThreshold() {
        double configured = MultithreadingConfig.BACKGROUND_SCORE_THRESHOLD;
        if (!Double.isFinite(configured) || configured <= 0.0 || configured >= 1.0) {
            configured = DEFAULT_BACKGROUND_THRESHOLD;
        }
        return adaptiveController.effectiveBackgroundThreshold(configured);
    }

    private void offerTaskByScore(PriorityTask t, boolean countBackground) {
        double threshold = resolveBackgroundThreshold();
        boolean routeForeground = t.score >= threshold;
        // A low-score task still goes to the foreground heap when that heap is empty, so
        // foreground workers are not left idle while background work waits.
        if (!routeForeground && priorityQueue.isEmpty()) {
            routeForeground = true;
        }
        if (routeForeground) {
            priorityQueue.offer(t);
        } else {
            backgroundQueue.offer(t);
            // compactQueues re-routes with this false, so a task is counted as a background
            // submission only when it first arrives.
            if (countBackground) {
                backgroundSubmitted.incrementAndGet();
            }
        }
    }

    public PriorityScheduler(int foregroundThreads, int backgroundThreads, int foregroundBatchSize,
                             long promotionDelayMs, int maxPriorityQueueSize) {
        // Inputs are clamped: for example, 0 threads becomes 1, a 10 ms delay becomes 50 ms and a
        // queue limit of 64 becomes 128.
        this.foregroundThreads = Math.max(1, foregroundThreads);
        this.backgroundThreads = Math.max(1, backgroundThreads);
        this.foregroundBatchSize = Math.max(1, foregroundBatchSize);
        this.promotionDelayMs = Math.max(50, promotionDelayMs);
        this.maxPriorityQueueSize = Math.max(128, maxPriorityQueueSize);

        // Every thread in a pool gets the same name.
        this.foregroundPool = Executors.newFixedThreadPool(this.foregroundThreads, r ->
                new Thread(r, "priority-foreground-worker"));
        this.backgroundPool = Executors.newFixedThreadPool(this.backgroundThreads, r ->
                new Thread(r, "priority-background-worker"));
    }

    public void submit(PriorityTask t) {
        // Before start and after stop, tasks are ignored and not counted.
        if (!running.get()) return;
        tasksSubmitted.incrementAndGet();

        // A task held in both the heap and the map counts twice here, so with a limit of 128, 65
        // such tasks already give 130 and cause drops.
        if (priorityQueue.size() + coalesceMap.size() > maxPriorityQueueSize) {
            dropped.incrementAndGet();
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("PriorityScheduler dropping task for " + t.chunkKey + " score=" + t.score);
            }
            return;
        }

        final AtomicBoolean isDuplicate = new AtomicBoolean(false);
        // For the same key, the higher score wins and a tie keeps the stored task; both cases
        // count as a duplicate. Example: stored 0.6, new 0.9 stores and offers the new task;
        // stored 0.6, new 0.6 discards the new one.
        PriorityTask stored = coalesceMap.merge(t.chunkKey, t, (oldT, newT) -> {
            if (newT.score > oldT.score) {
                isDuplicate.set(true);
                return newT;
            } else {
                isDuplicate.set(true);
                return oldT;
            }
        });

        if (isDuplicate.get()) {
            duplicatesCancelled.incrementAndGet();
        }

        // When the new task replaces an older one, the older copy stays in its queue; whichever
        // copy is polled first runs the map's current task and the other gets null.
        if (stored == t) {
            offerTaskByScore(t, true);
        } else {
            if (LCLogger.isDebugEnabled() && stored != null) {
                LCLogger.debug("PriorityScheduler coalesced task skipped offer for " + t.chunkKey + " stored=" + stored.chunkKey);
            }
        }
    }

    public void start() {
        // The compare-and-set makes repeated start calls no-ops; each worker thread is given one
        // long-running loop.
        if (!running.compareAndSet(false, true)) return;
        for (int i = 0; i < foregroundThreads; i++) {
            foregroundPool.submit(this::foregroundLoop);
        }
        for (int i = 0; i < backgroundThreads; i++) {
            backgroundPool.submit(this::backgroundLoop);
        }
        // First run after 200 ms, then every 200 ms.
        housekeeper.scheduleAtFixedRate(this::housekeeping, 200, 200, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        // shutdownNow interrupts blocked polls; the loops then see running false and return,
        // leaving queued tasks unrun.
        try { foregroundPool.shutdownNow(); } catch (Throwable ignored) {}
        try { backgroundPool.shutdownNow(); } catch (Throwable ignored) {}
        try { housekeeper.shutdownNow(); } catch (Throwable ignored) {}
    }

    private void foregroundLoop() {
        while (running.get()) {
            try {
                // The timed poll lets the loop recheck running at least every 500 ms.
                PriorityTask first = priorityQueue.poll(500, TimeUnit.MILLISECONDS);
                if (first == null) continue;
                // Example with batch size 4: one blocking poll plus up to three non-blocking
                // polls; idx ends at the number of entries taken.
                PriorityTask[] batch = new PriorityTask[foregroundBatchSize];
                int idx = 0;
                // popCoalesced may return null when this key was already taken, or a different,
                // higher-scoring task for the same key.
                batch[idx++] = popCoalesced(first);
                for (; idx < foregroundBatchSize; idx++) {
                    PriorityTask p = priorityQueue.poll();
                    if (p == null) break;
                    batch[idx] = popCoalesced(p);
                }
                for (int i = 0; i < idx; i++) {
                    if (batch[i] == null) continue;
                    try {
                        batch[i].run();
                        tasksExecuted.incrementAndGet();
                        foregroundExecuted.incrementAndGet();
                    } catch (Throwable t) {
                        if (LCLogger.isDebugEnabled()) {
                            LCLogger.debug("PriorityScheduler task failed: " + t.getMessage());
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag; after stop has cleared running, the loop ends.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("PriorityScheduler foreground loop error: " + t.getMessage());
                }
            }
        }
    }

    private void backgroundLoop() {
        while (running.get()) {
            try {
                // Background workers take one task at a time and poll with a one-second timeout.
                PriorityTask candidate = backgroundQueue.poll(1, TimeUnit.SECONDS);
                if (candidate == null) continue;
                PriorityTask toRun = popCoalesced(candidate);
                // Null means this key was already taken from the map, for example by a foreground
                // worker through a promoted copy.
                if (toRun == null) continue;
                try {
                    toRun.run();
                    tasksExecuted.incrementAndGet();
                    backgroundExecuted.incrementAndGet();
                } catch (Throwable t) {
                    if (LCLogger.isDebugEnabled()) {
                        LCLogger.debug("PriorityScheduler background task failed: " + t.getMessage());
                    }
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("PriorityScheduler background loop error: " + t.getMessage());
                }
            }
        }
    }

    /**
     * Removes by key, so the caller gets the current task for that chunk, not necessarily the
     * candidate itself, and at most one caller per key gets it.
     */
    private PriorityTask popCoalesced(PriorityTask candidate) {
        return coalesceMap.remove(candidate.chunkKey);
    }

    private void housekeeping() {
        // Everything is caught because ScheduledExecutorService stops rescheduling a periodic task
        // after it throws.
        try {
            long now = System.currentTimeMillis();

            // Iterates the map, not the queues, so tasks waiting in the background queue are
            // promoted into the heap too; the map's iterator tolerates concurrent removals by
            // workers.
            for (Map.Entry<Long, PriorityTask> e : coalesceMap.entrySet()) {
                PriorityTask t = e.getValue();
                if (t == null) continue;
                // A task waiting longer than promotionDelayMs gains 1.0 score and is queued again
                // in the priority queue. This repeats on every 200 ms tick; it runs only once
                // because of popCoalesced.
                if (now - t.enqueuedAt > promotionDelayMs) {
                    // The task leaves the heap while its score changes, so the heap keeps one
                    // copy of it, in the right place.
                    priorityQueue.remove(t);
                    t.score += 1.0;
                    priorityQueue.offer(t);
                }
            }

            // Example: with a limit of 128 this starts above 102.4, so at 103 tasks, and limit =
            // max(16, 103 / 10) = 16.
            if (priorityQueue.size() > maxPriorityQueueSize * 0.8) {
                int limit = Math.max(16, priorityQueue.size() / 10);
                PriorityTask[] tmp = new PriorityTask[limit];
                int i = 0;
                while (i < limit) {
                    // Polling takes the highest-scoring tasks; each is scaled by 0.9 while out of
                    // the heap, for example 2.0 to 1.8, then put back.
                    PriorityTask p = priorityQueue.poll();
                    if (p == null) break;
                    p.score = p.score * 0.9;
                    tmp[i++] = p;
                }
                for (int j = 0; j < i; j++) {
                    priorityQueue.offer(tmp[j]);
                }
            }
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("PriorityScheduler housekeeping error: " + t.getMessage());
            }
        }
    }

    /**
     * Each counter is read on its own, so values read together may not match exactly.
     */
    public long getTasksSubmitted() { return tasksSubmitted.get(); }
    public long getTasksExecuted() { return tasksExecuted.get(); }
    public long getForegroundExecuted() { return foregroundExecuted.get(); }
    public long getBackgroundExecuted() { return backgroundExecuted.get(); }
    public int getDropped() { return dropped.get(); }
    public long getDuplicatesCancelled() { return duplicatesCancelled.get(); }
    public int getPriorityQueueSize() { return priorityQueue.size(); }
    public int getBackgroundQueueSize() { return backgroundQueue.size(); }
    public int getPendingUniqueCount() { return coalesceMap.size(); }
    public long getBackgroundSubmittedCount() { return backgroundSubmitted.get(); }

    public void submitForChunk(String dim, int worldX, int worldZ, PriorityTaskType type, double score, Runnable payload) {
        // Tasks coalesce only when their packed keys are equal.
        final long key = ChunkCoord.packWorldKey(dim, worldX, worldZ);
        submit(new PriorityTask(key, type, score, payload));
    }

    /**
     * Drops stale queue entries: a queued task is kept only if the map still holds that same
     * object for its key. Example: A (0.4) waits in the background queue and B (0.9) for the same
     * key replaces it in the map, so A is discarded here and B stays.
     */
    public void compactQueues() {
        try {
            PriorityTask[] priSnap = priorityQueue.toArray(new PriorityTask[0]);
            priorityQueue.clear();
            for (PriorityTask t : priSnap) {
                if (t == null) continue;
                PriorityTask canonical = coalesceMap.get(t.chunkKey);
                if (canonical == t) {
                    priorityQueue.offer(t);
                }
            }

            PriorityTask[] bgSnap = backgroundQueue.toArray(new PriorityTask[0]);
            backgroundQueue.clear();
            for (PriorityTask t : bgSnap) {
                if (t == null) continue;
                PriorityTask canonical = coalesceMap.get(t.chunkKey);
                if (canonical == t) {
                    // Background survivors are routed again by the current threshold, so some may
                    // move to the heap, and they are not counted as background submissions again.
                    offerTaskByScore(t, false);
                }
            }
        } catch (Throwable ex) {
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("PriorityScheduler compactQueues error: " + ex.getMessage());
            }
        }
    }
}
