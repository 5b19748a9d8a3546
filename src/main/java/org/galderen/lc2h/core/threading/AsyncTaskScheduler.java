/*
 * Runs AsyncTasks on worker threads that pull from one shared priority queue, and completes a
 * CompletableFuture for each task. submit takes a permit from a semaphore, wraps the task in a
 * pooled TaskHolder, queues it and may start one more worker. processTask runs the callable, then
 * releases the permit and returns the holder. Workers drain tasks in batches and retire after an
 * idle keepalive while the count in currentThreads exceeds minThreads. A run of consecutive
 * failures clears the shared running flag, which stops both submit and the worker loops until a
 * scheduled cooldown sets it again.
 */
package org.galderen.lc2h.core.threading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.galderen.lc2h.core.util.ObjectPool;

public class AsyncTaskScheduler {
    private final String domain;
    private final PriorityBlockingQueue<TaskHolder<?>> queue = new PriorityBlockingQueue<>();
    private final ExecutorService executor;
    private final AtomicInteger currentThreads = new AtomicInteger(0);
    private final int minThreads;
    private final int maxThreads;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Static, so it records for each thread which scheduler that thread works for; workerLoop sets
     * it on entry and submit compares it with this.
     */
    private static final ThreadLocal<AsyncTaskScheduler> WORKER_OF = new ThreadLocal<>();
    private final LongAdder tasksSubmitted = new LongAdder();
    private final LongAdder tasksCompleted = new LongAdder();
    private final Consumer<Throwable> errorHandler;
    /**
     * Permits equal maxQueueSize, and one is held from submit until processTask finishes, so the
     * bound covers tasks that are queued or running.
     */
    private final Semaphore queuePermits;
    private final int maxQueueSize;
    private final ScheduledExecutorService monitorExecutor = ThreadPoolManagerAdapter.getSharedScheduler();
    // failure escalation
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Read once per instance from system properties; the limit is at least 1, and the cooldown
     * defaults to 60 seconds.
     */
    private final int FAILURE_LIMIT = Math.max(1, Integer.getInteger("lc.scheduler.failure_limit", 6));
    private final long FAILURE_COOLDOWN_MS = Long.getLong("lc.scheduler.failure_cooldown_ms", 60_000L);

    public AsyncTaskScheduler(String domain, int minThreads, int maxThreads, Consumer<Throwable> errorHandler) {
        this.domain = domain;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.errorHandler = errorHandler;
        // Use bounded pool to avoid unbounded thread growth
        this.executor = ThreadPoolManagerAdapter.createBoundedPool("LC2H-Async-" + domain, maxThreads);
        // Example: maxThreads 4 gives base max(1024, 512) = 1024, and the default multiplier 10
        // makes the size 10240, unless lc.scheduler.max_queue overrides it; even then it is raised
        // to at least 256.
        int base = Math.max(1024, maxThreads * 128);
        int multiplier = Math.max(1, Integer.getInteger("lc.scheduler.max_queue_multiplier", 10));
        this.maxQueueSize = Math.max(256, Integer.getInteger("lc.scheduler.max_queue", Math.max(1024, base * multiplier)));
        // Non-fair semaphore bounding the number of queued tasks
        this.queuePermits = new Semaphore(maxQueueSize);
        // Prestart minThreads
        for (int i = 0; i < minThreads; i++) {
            // Each prestarted worker is counted, and workers retire only while the count exceeds
            // minThreads, so these stay alive.
            executor.execute(this::workerLoop);
            currentThreads.incrementAndGet();
            org.galderen.lc2h.core.util.Metrics.increment("scheduler.thread_spawned");
        }
    }

    // Pool for TaskHolder to reduce allocations
    private static final ObjectPool<TaskHolder<?>> HOLDER_POOL = new ObjectPool<>(
        Math.max(64, Integer.getInteger("lc.scheduler.holder_pool_max", 1024)),
    () -> null
    );

    /**
     * Queue entry that pairs a task with its future and records whether a permit was taken for it.
     * The fields are mutable so the holder can be reused, and ordering defers to the wrapped task.
     */
    public static class TaskHolder<T> implements Comparable<TaskHolder<?>> {
        AsyncTask<T> task;
        CompletableFuture<T> future;
        boolean permitAcquired;
        TaskHolder(AsyncTask<T> task, CompletableFuture<T> future, boolean permitAcquired) { this.task = task; this.future = future; this.permitAcquired = permitAcquired; }

        void reset(AsyncTask<T> task, CompletableFuture<T> future, boolean permitAcquired) {
            this.task = task;
            this.future = future;
            this.permitAcquired = permitAcquired;
        }

        /**
         * Drops the references so a pooled holder keeps no task or future alive, and clears
         * permitAcquired.
         */
        void clear() {
            this.task = null;
            this.future = null;
            this.permitAcquired = false;
        }

        /**
         * Valid only while task is set; a cleared holder left in the queue would throw a
         * NullPointerException here.
         */
        @Override
        public int compareTo(TaskHolder<?> o) { return this.task.compareTo(o.task); }
    }

    /**
     * The pool is built with a factory that returns null, so borrow can yield null, and a new
     * holder is allocated then. The cast is unchecked because the pool stores holders of any type.
     */
    @SuppressWarnings("unchecked")
    private <T> TaskHolder<T> borrowHolder(AsyncTask<T> task, CompletableFuture<T> future, boolean permitAcquired) {
        TaskHolder<T> h = (TaskHolder<T>) HOLDER_POOL.borrow();
        if (h != null) { h.reset(task, future, permitAcquired); return h; }
        return new TaskHolder<>(task, future, permitAcquired);
    }

    /**
     * Call this only after the holder has left the queue and its future is complete, because
     * clearing it breaks compareTo and the pool may hand it to another submit at once.
     */
    private void returnHolder(TaskHolder<?> h) {
        if (h == null) return;
        h.clear();
        HOLDER_POOL.release(h);
    }

    /**
     * Returns a future for the task's result. Throws RejectedExecutionException when the scheduler
     * is stopped, or when the queue stays full and sync fallback is off.
     */
    public <T> CompletableFuture<T> submit(AsyncTask<T> task) {
        if (!running.get()) throw new RejectedExecutionException("Scheduler is stopped");
        tasksSubmitted.increment();
        org.galderen.lc2h.core.util.Metrics.increment("scheduler.tasks_submitted");
        CompletableFuture<T> future = new CompletableFuture<>();
        // A worker that submits to its own scheduler and then waits on the result would hold the
        // thread the task needs, so such a task runs on that worker at once.
        if (WORKER_OF.get() == this) {
            // This inline path takes no permit and uses no holder; a failure reaches only the
            // future, not errorHandler.
            try { future.complete(task.getCallable().call()); } catch (Throwable t) { future.completeExceptionally(t); }
            return future;
        }
        boolean acquired = true;
        // Read on every submit, so it can change at runtime. Zero or less tries once without
        // waiting; otherwise the caller waits up to this many milliseconds, 200 by default, for a
        // slot.
        long enqueueTimeout = Long.getLong("lc.scheduler.enqueue_timeout_ms", 200L);
        try {
            if (queuePermits != null) {
                if (enqueueTimeout <= 0) acquired = queuePermits.tryAcquire();
                else acquired = queuePermits.tryAcquire(enqueueTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); acquired = false; }
        // An interrupted wait restores the thread's interrupt flag and is treated as a full queue.
        if (!acquired) {
            // Backpressure: queue full.
            org.galderen.lc2h.core.util.Metrics.increment("scheduler.queue_rejected");
            // Boolean.getBoolean is true only when the system property is the string true. In that
            // case the caller's thread runs the task itself and has no permit to release.
            boolean fallbackSync = Boolean.getBoolean("lc.scheduler.fallback_sync_on_full");
            if (fallbackSync) {
                org.galderen.lc2h.core.util.Metrics.increment("scheduler.fallback_sync_executions");
                try {
                    T result = task.getCallable().call();
                    future.complete(result);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                    if (errorHandler != null) errorHandler.accept(t);
                }
                return future;
            }
            // The handler sees the rejection before the caller does, and no future is returned on
            // this path.
            if (errorHandler != null) errorHandler.accept(new RejectedExecutionException("Scheduler queue full"));
            throw new RejectedExecutionException("Scheduler queue full");
        }
        // acquired is true here, so processTask will release this permit when the task finishes.
        TaskHolder<T> holder = borrowHolder(task, future, acquired);
        queue.add(holder);
        // Adaptive growth: scale threads based on queue size
        int qsize = queue.size();
        // Adds at most one worker per submit, and only while workers are fewer than both
        // maxThreads and the number of queued tasks. With 2 workers, max 8 and 5 queued, the count
        // goes to 3 and one worker starts. The count is raised by compareAndSet before execute so
        // concurrent submits cannot overshoot, and the loop retries only when that race is lost.
        while (true) {
            int cur = currentThreads.get();
            if (cur >= maxThreads || cur >= qsize) break;
            if (currentThreads.compareAndSet(cur, cur + 1)) {
                try {
                    executor.execute(this::workerLoop);
                    org.galderen.lc2h.core.util.Metrics.increment("scheduler.thread_spawned");
                } catch (Throwable t) {
                    // Undoes the reservation when the executor refuses the new worker.
                    currentThreads.decrementAndGet();
                    if (errorHandler != null) errorHandler.accept(t);
                }
                break;
            }
        }
        return future;
    }

    /**
     * Runs one task on the current worker and completes its future; a success resets the failure
     * streak and a failure extends it. The finally block counts the task, releases its permit and
     * returns the holder even when the callable throws.
     */
    @SuppressWarnings("unchecked")
    private <T> void processTask(TaskHolder<T> holder) {
        try {
            T result = holder.task.getCallable().call();
            holder.future.complete(result);
            // reset consecutive failures on success
            try { consecutiveFailures.set(0); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            holder.future.completeExceptionally(t);
            if (errorHandler != null) errorHandler.accept(t);
            try {
                int f = consecutiveFailures.incrementAndGet();
                // After FAILURE_LIMIT failures in a row, new submissions are rejected and workers
                // leave their loops until the cooldown task sets running back to true and starts
                // workers again for the tasks still queued.
                if (f >= FAILURE_LIMIT) {
                    // mark scheduler not running temporarily and schedule re-enable after cooldown
                    running.set(false);
                    // Every failure while the streak is at or above the limit schedules its own
                    // re-enable, because the count is not reset until one of these tasks runs.
                    monitorExecutor.schedule(() -> {
                        try {
                            consecutiveFailures.set(0);
                            running.set(true);
                            // Restarts workers up to the larger of minThreads and the queued count
                            // capped at maxThreads. With min 2, max 8 and 5 queued, it starts
                            // workers until 5 are counted.
                            while (currentThreads.get() < Math.max(minThreads, Math.min(maxThreads, queue.size()))) {
                                currentThreads.incrementAndGet();
                                executor.execute(this::workerLoop);
                            }
                        } catch (Throwable ignored) {}
                    }, FAILURE_COOLDOWN_MS, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable ignored) {}
        } finally {
            tasksCompleted.increment();
            org.galderen.lc2h.core.util.Metrics.increment("scheduler.tasks_completed");
            // Release permit after completion
            try {
                // Mirrors the acquisition in submit, so the semaphore returns to full once the
                // queued tasks drain.
                if (holder != null && holder.permitAcquired && queuePermits != null) {
                    queuePermits.release();
                }
            } catch (Throwable ignored) {}
            // Return holder to pool
            try {
                returnHolder(holder);
            } catch (Throwable ignored) {}
        }
    }

    // Dynamic batched worker loop with scale-down
    // Batch size tuned by environment
    private static final int DEFAULT_BATCH_SIZE = Math.max(1, Integer.getInteger("lc.scheduler.batch", 8));
    // Keepalive before thread scales down (ms)
    private static final long DEFAULT_KEEPALIVE_MS = Long.getLong("lc.scheduler.keepalive_ms", 2000L);

    /**
     * Each worker waits up to keepAlive for a task, runs it, then takes further tasks without
     * waiting as a batch. If the wait times out with the queue empty, the worker retires when more
     * than minThreads are counted and otherwise keeps waiting. running is checked between batches,
     * not within one, so a stop takes effect once the current batch ends.
     */
    private void workerLoop() {
        WORKER_OF.set(this);
        // Re-read each time a worker starts, falling back to the static defaults, so a change
        // affects only workers started later.
        int batchSize = Math.max(1, Integer.getInteger("lc.scheduler.batch", DEFAULT_BATCH_SIZE));
        long keepAlive = Math.max(0L, Long.getLong("lc.scheduler.keepalive_ms", DEFAULT_KEEPALIVE_MS));
        boolean scaledDown = false;
        try {
            while (running.get()) {
                try {
                    TaskHolder<?> holder = queue.poll(keepAlive, TimeUnit.MILLISECONDS);
                    if (holder != null) {
                        // Process with current holder first
                        processTask(holder);
                        // Adjust batch size slightly based on current queue pressure (adaptive)
                        int q = queue.size();
                        // Example: batchSize 8 with 40 queued gives 8 + 10 = 18, so up to 17 more
                        // tasks run in this batch; the total is capped at 128.
                        int adaptiveExtra = q / 4; // simple heuristic
                        int effectiveBatch = Math.min(128, batchSize + adaptiveExtra);
                        // Starts at 1 because the first task of the batch has already run.
                        for (int i = 1; i < effectiveBatch; i++) {
                            TaskHolder<?> h = queue.poll();
                            if (h == null) break;
                            processTask(h);
                        }
                        continue;
                    }
                    // Queue empty: attempt to scale down if above minThreads
                    int cur = currentThreads.get();
                    if (cur > minThreads) {
                        // compareAndSet keeps two idle workers from both retiring and dropping the
                        // count below minThreads.
                        if (currentThreads.compareAndSet(cur, cur - 1)) {
                            // A task queued while this worker timed out saw it still counted and
                            // started no worker, so this one stays for it.
                            if (!queue.isEmpty() && currentThreads.compareAndSet(cur - 1, cur)) continue;
                            // Tells the finally block that the count was already decremented.
                            scaledDown = true;
                            return; // exit worker loop
                        }
                    }
                } catch (InterruptedException e) {
                    // Try again unless shutting down
                }
            }
        } finally {
            // Ensure accurate currentThreads accounting
            if (!scaledDown) {
                // Reached when running turned false or the loop threw. The worker leaves the count
                // once, and decrements only when the value read is positive.
                int c = currentThreads.get();
                if (c > 0) currentThreads.decrementAndGet();
            }
        }
    }

    /**
     * Clears running first so submit rejects new tasks, then shutdownNow interrupts workers
     * blocked in poll so that they see the flag and exit.
     */
    public void shutdown() {
        running.set(false);
        executor.shutdownNow();
    }

    public long getTasksSubmitted() { return tasksSubmitted.sum(); }
    public long getTasksCompleted() { return tasksCompleted.sum(); }
    public int getQueueSize() { return queue.size(); }
    /**
     * Counts workers that are started or reserved, whether busy or idle.
     */
    public int getActiveThreads() { return currentThreads.get(); }
    public int getConfiguredThreads() { return maxThreads; }
    public int getMinConfiguredThreads() { return minThreads; }
    public String getDomain() { return domain; }
}
