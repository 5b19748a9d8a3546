/*
 * Runs planner work on a shared AsyncTaskScheduler in two ways: get() hands out an Executor that
 * submits each Runnable as its own task, while submitTask queues Callables for a batch worker to
 * drain. Submitting wraps the Callable and its CompletableFuture in a PendingTask, reusing one
 * from a bounded pool when one is available. It adds the task to pendingQueue and arms the worker
 * through the batchWorkerScheduled flag, so only one worker is armed at a time. The worker
 * completes each future and updates the submitted and completed counters that the getters report.
 */
package org.galderen.lc2h.core.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.LongAdder;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.util.Metrics;

public class PlannerThreadPool {
    /**
     * Half the available processors, but never below 2: 8 processors give 4 threads, while 2 or 3
     * give 2.
     */
    private static final int DEFAULT_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Passes DEFAULT_THREADS for both numeric arguments; task failures go to
     * ThreadPoolManager.reportTaskFailure with the same cause unwrapping that the batch worker
     * applies.
     */
    private static final AsyncTaskScheduler scheduler = new AsyncTaskScheduler(
        "Planner",
        DEFAULT_THREADS,
        DEFAULT_THREADS,
        t -> org.galderen.lc2h.core.threading.ThreadPoolManager.reportTaskFailure(t instanceof RuntimeException && t.getCause() != null ? t.getCause() : t)
    );

    private static final LongAdder tasksSubmitted = new LongAdder();
    private static final LongAdder tasksCompleted = new LongAdder();

    /**
     * Holds submitTask work in arrival order until a batch worker polls it; many threads may add
     * and poll without locking.
     */
    private static final ConcurrentLinkedQueue<PendingTask<?>> pendingQueue = new ConcurrentLinkedQueue<>();
    // Bounded object pool to reduce PendingTask allocation churn
    private static final org.galderen.lc2h.core.util.ObjectPool<PendingTask<?>> PENDING_POOL =
        new org.galderen.lc2h.core.util.ObjectPool<>(
            Math.max(64, Integer.getInteger("lc.planner.pending_pool", 512)),
            () -> null
        );
    /**
     * Set before a worker is scheduled and cleared only in the worker's finally block or when the
     * submit is refused, so concurrent submits arm just one worker.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean batchWorkerScheduled = new java.util.concurrent.atomic.AtomicBoolean(false);
    private static final java.util.concurrent.atomic.LongAdder batchesScheduled = new java.util.concurrent.atomic.LongAdder();
    /**
     * Delay before a batch worker starts, so tasks submitted within it share one batch; 0 or less
     * submits the worker immediately. Defaults to 8 ms, read from the lc.precompute.coalesce_ms
     * system property.
     */
    private static final long COALESCE_MILLIS = Long.getLong("lc.precompute.coalesce_ms", 8);
    /**
     * Used only to delay submitBatchWorkerNow; the batch itself runs on scheduler.
     */
    private static final ScheduledExecutorService coalesceScheduler = ThreadPoolManagerAdapter.getSharedScheduler();

    /**
     * Each call returns a new lambda over the same scheduler. Task failures are swallowed by
     * exceptionally; if submit itself throws, the Runnable runs on the calling thread instead,
     * with its errors discarded.
     */
    public static Executor get() {
        return r -> {
            try {
                scheduler.submit(new AsyncTask<>(() -> { r.run(); return null; }, AsyncTask.Priority.NORMAL, "Planner"))
                    .exceptionally(t -> null);
            } catch (Throwable t) {
                try { r.run(); } catch (Throwable ignored) {}
            }
        };
    }

    /**
     * For callers that track their own work: bumps the local and noise counters and the
     * planner.tasks_submitted metric. submitTask already counts its own tasks, without the metric.
     */
    public static void incrementTaskSubmitted() {
        tasksSubmitted.increment();
        ThreadPoolManager.incrementNoiseSubmitted();
        Metrics.increment("planner.tasks_submitted");
    }

    public static void incrementTaskCompleted() {
        tasksCompleted.increment();
        ThreadPoolManager.incrementNoiseCompleted();
        Metrics.increment("planner.tasks_completed");
    }

    public static long getTasksSubmitted() { return tasksSubmitted.sum(); }
    public static long getTasksCompleted() { return tasksCompleted.sum(); }

    public static int getActiveThreadCount() { return scheduler.getActiveThreads(); }
    public static double getQueuedTaskCount() { return scheduler.getQueueSize(); }
    public static int getParallelism() { return scheduler.getConfiguredThreads(); }

    /**
     * Clears only the two local counters; batchesScheduled, the metrics and the noise counters
     * keep their values.
     */
    public static void resetStats() {
        tasksSubmitted.reset();
        tasksCompleted.reset();
    }

    /**
     * The returned future completes with the Callable's result or exception once a batch worker
     * reaches it; the Callable never runs on the caller's thread.
     */
    public static <T> CompletableFuture<T> submitTask(Callable<T> callable) {
        tasksSubmitted.increment();
        ThreadPoolManager.incrementNoiseSubmitted();
        CompletableFuture<T> fut = new CompletableFuture<>();
        @SuppressWarnings({"unchecked", "rawtypes"})
        PendingTask<T> pt = (PendingTask<T>) PENDING_POOL.borrow();
        // When the pool yields null (its factory returns null), a new PendingTask is built;
        // otherwise the borrowed one is refilled.
        if (pt == null) {
            pt = new PendingTask<>(callable, fut);
        } else {
            pt.reset(callable, fut);
        }
        // Queue first, then arm: a worker that is already armed will poll this task, or its
        // finally block will see the queue non-empty and arm another.
        pendingQueue.add(pt);
        scheduleBatchWorkerIfNeeded();
        return fut;
    }

    private static void scheduleBatchWorkerIfNeeded() {
        // Only the caller that flips the flag from false to true schedules a worker; every other
        // caller relies on that one.
        if (!batchWorkerScheduled.compareAndSet(false, true)) return;
        if (COALESCE_MILLIS <= 0) {
            submitBatchWorkerNow();
        } else {
            coalesceScheduler.schedule(() -> submitBatchWorkerNow(), COALESCE_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void submitBatchWorkerNow() {
        batchesScheduled.increment();
        Metrics.increment("planner.batches_scheduled");
        try {
            scheduler.submit(new AsyncTask<>(() -> {
                try {
                    // Re-read on each run; a BATCH_SIZE of 0 or less still processes one task.
                    // With BATCH_SIZE 32 and 50 queued, this run handles 32 and the finally block
                    // arms another worker for the remaining 18.
                    final int BATCH = Math.max(1, MultithreadingConfig.BATCH_SIZE);
                    for (int processed = 0; processed < BATCH; processed++) {
                        PendingTask<?> pt = pendingQueue.poll();
                        // An empty queue ends the batch early.
                        if (pt == null) break;
                        try {
                            @SuppressWarnings("unchecked")
                            Object res = ((PendingTask<Object>) pt).callable.call();
                            @SuppressWarnings("unchecked")
                            CompletableFuture<Object> f = (CompletableFuture<Object>) pt.future;
                            f.complete(res);
                            // Only successful calls count as completed; failed ones complete their
                            // future exceptionally and are reported instead.
                            tasksCompleted.increment();
                            ThreadPoolManager.incrementNoiseCompleted();
                        } catch (Throwable t) {
                            try {
                                @SuppressWarnings("unchecked")
                                CompletableFuture<Object> f = (CompletableFuture<Object>) pt.future;
                                f.completeExceptionally(t);
                            } catch (Throwable ignored) {}
                            // A RuntimeException is reported by its cause, or as itself when it has none.
                            org.galderen.lc2h.core.threading.ThreadPoolManager.reportTaskFailure(t instanceof RuntimeException && t.getCause() != null ? t.getCause() : t);
                        } finally {
                            // Clearing before release keeps pooled PendingTasks from holding on to
                            // finished Callables and futures.
                            try { pt.clear(); } catch (Throwable ignored) {}
                            PENDING_POOL.release(pt);
                        }
                    }
                    return null;
                } finally {
                    // The flag is cleared before the emptiness check so that a task added after
                    // the last poll, whose own submit found the flag still set, is picked up by a
                    // new worker.
                    batchWorkerScheduled.set(false);
                    if (!pendingQueue.isEmpty()) {
                        scheduleBatchWorkerIfNeeded();
                    }
                }
            }, AsyncTask.Priority.NORMAL, "Planner"));
        } catch (RuntimeException e) {
            // A refused worker must not leave the flag set, or no later submit would schedule one.
            batchWorkerScheduled.set(false);
            // Rethrown to whoever armed the worker: the submitTask caller when there is no delay,
            // the delayed job on the shared scheduler, or the previous worker's finally block.
            throw e;
        }
    }

    public static long getBatchesScheduled() { return batchesScheduled.sum(); }

    /**
     * Mutable holder, so instances can be reset and reused through PENDING_POOL instead of
     * allocated per submit.
     */
    private static final class PendingTask<T> {
        Callable<T> callable;
        CompletableFuture<T> future;
        PendingTask(Callable<T> c, CompletableFuture<T> f) { this.callable = c; this.future = f; }
        void reset(Callable<T> c, CompletableFuture<T> f) { this.callable = c; this.future = f; }
        void clear() { this.callable = null; this.future = null; }
    }
}
