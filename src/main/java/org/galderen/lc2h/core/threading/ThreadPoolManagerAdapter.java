/*
 * Hands out thread pools to the rest of the program and keeps static registries of them. Executors
 * and fork-join pools registered as shared are handed out ahead of new ones. Pools built here go
 * into the created lists, so later calls can reuse them and shutdownAll can stop them.
 * Construction is retried with the thread count halved after each failure. Further fallbacks reuse
 * a live registered pool, fall back to the common fork-join pool, or build a single-thread
 * executor. Every thread made here is a daemon, so none of them keeps the JVM alive on its own.
 */
package org.galderen.lc2h.core.threading;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolManagerAdapter {

    /**
     * Executors built by this class. shutdownAll stops and clears them, and
     * pickReusableCreatedExecutor may hand one out again as a fallback.
     */
    private static final CopyOnWriteArrayList<ExecutorService> createdExecutors = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ForkJoinPool> createdFjPools = new CopyOnWriteArrayList<>();
    /**
     * Executors registered from outside. They are returned ahead of new pools, but shutdownAll
     * never stops them.
     */
    private static final CopyOnWriteArrayList<ExecutorService> sharedExecutors = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ForkJoinPool> sharedFjPools = new CopyOnWriteArrayList<>();

    /**
     * Name fragments counted by detectWorkerThreadHints. A thread whose name matches several
     * fragments still counts once.
     */
    private static final String[] WORKER_NAME_HINTS = new String[] {
        "ForkJoinPool.commonPool-worker",
        "netty",
        "Server thread",
        "worker",
        "Worker" };

    private ThreadPoolManagerAdapter() {
    }

    /**
     * One daemon thread serves every caller of getSharedScheduler, so a task that blocks delays
     * every other task scheduled on it.
     */
    private static final ScheduledExecutorService SHARED_SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            (Runnable r) -> {
                Thread t = new Thread(r, "LC2H-Shared-Monitor");
                t.setDaemon(true);
                return t;
            }
    );

    public static ScheduledExecutorService getSharedScheduler() {
        return SHARED_SCHEDULER;
    }

    /**
     * Any live shared executor is returned first, so namePrefix and desiredThreads only matter
     * when none exists. Otherwise each caller gets a pool of its own: a scheduler's worker loops
     * hold their threads for the scheduler's life, so a pool handed to a second caller would
     * never run its work.
     */
    public static ExecutorService createBoundedPool(String namePrefix, int desiredThreads) {

        // A zero or negative request becomes one thread.
        int threads = Math.max(1, desiredThreads);

        ExecutorService shared = pickAvailableSharedExecutor();
        if (shared != null)
            return shared;

        ExecutorService pool = null;
        // On creation failure, retry with half the threads
        while (threads >= 1) {
            try {
                ThreadFactory tf = new NamedDaemonThreadFactory(namePrefix);
                int multiplier = 256;
                try {
                    // The system property lc.pool.queue_multiplier can override the multiplier. A
                    // value that fails to parse leaves 256 in place.
                    multiplier = Integer.parseInt(System.getProperty("lc.pool.queue_multiplier", "256"));
                } catch (Throwable ignored) {
                }
                // Queue capacity is threads times multiplier, clamped to 1024..100000. For
                // example, 4 threads give 1024, 8 give 2048, and 500 give 128000, which is capped
                // to 100000. A negative multiplier yields 1024.
                int cap = Math.min(100000, Math.max(1024, threads * multiplier));
                // Core and maximum sizes are equal, so the thread count is fixed. When the bounded
                // queue is full, CallerRunsPolicy runs the task on the submitting thread instead
                // of rejecting it.
                pool = new ThreadPoolExecutor(
                        threads,
                        threads,
                        60L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(cap),
                        tf,
                        new ThreadPoolExecutor.CallerRunsPolicy());
                // Locking the list keeps this add from interleaving with the loops in shutdownAll,
                // which hold the same lock.
                synchronized (createdExecutors) { createdExecutors.add(pool); }
                return pool;
            } catch (Throwable t) {
                // Each failure halves the count, e.g. 16, 8, 4, 2, 1.
                threads = Math.max(1, threads / 2);
                try { Thread.sleep(5L); } catch (InterruptedException ignored) {}
            }
        }

        // The fallbacks run in order: a live shared executor, then any live executor built
        // earlier, then the common pool when worker threads are detected, then a single-thread
        // executor.
        ExecutorService fallbackCandidate = pickAvailableSharedExecutor();
        if (fallbackCandidate != null)
            return fallbackCandidate;

        ExecutorService fallbackCreated = pickReusableCreatedExecutor();
        if (fallbackCreated != null)
            return fallbackCreated;

        if (detectWorkerThreadHints()) {
            ExecutorService common = ForkJoinPool.commonPool();
            if (common != null) {
                if (common instanceof ForkJoinPool) {
                    // Putting the common pool in the shared fork-join list makes later
                    // createSafeForkJoin calls return it first.
                    registerSharedForkJoin((ForkJoinPool) common);
                }
                return common;
            }
        }
        // Last resort: one daemon worker named from namePrefix, recorded like any other created
        // pool.
        ExecutorService fallback = Executors.newSingleThreadExecutor(new NamedDaemonThreadFactory(namePrefix));
        synchronized (createdExecutors) { createdExecutors.add(fallback); }
        return fallback;
    }

    /**
     * Unlike createBoundedPool, this reuses a live pool it built earlier before building a new
     * one, so parallelism only affects the first pool. The default worker factory names the
     * threads, and namePrefix is not read.
     */
    public static ForkJoinPool createSafeForkJoin(String namePrefix, int parallelism) {
        int p = Math.max(1, parallelism);

        ForkJoinPool shared = pickAvailableSharedFjPool();
        if (shared != null)
            return shared;
        ForkJoinPool reuse = pickReusableCreatedFjPool();
        if (reuse != null)
            return reuse;

        while (p >= 1) {
            try {
                // The empty handler drops uncaught worker exceptions. The final true selects FIFO
                // async mode for forked tasks that are never joined.
                ForkJoinPool fj = new ForkJoinPool(
                        p,
                        ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                        (Thread t, Throwable e) -> {
                        },
                        true);
                synchronized (createdFjPools) { createdFjPools.add(fj); }
                return fj;
            } catch (Throwable t) {
                p = Math.max(1, p / 2);
                try { Thread.sleep(5L); } catch (InterruptedException ignored) {}
            }
        }

        ForkJoinPool sharedFallback = pickAvailableSharedFjPool();
        if (sharedFallback != null)
            return sharedFallback;
        ForkJoinPool reuseFallback = pickReusableCreatedFjPool();
        if (reuseFallback != null)
            return reuseFallback;

        if (detectWorkerThreadHints()) {
            return ForkJoinPool.commonPool();
        }
        return ForkJoinPool.commonPool();
    }

    // True when at least two live threads carry a known worker-like name
    private static boolean detectWorkerThreadHints() {
        try {
            int matches = 0;
            // Thread.getAllStackTraces captures every live thread along with its stack, so the
            // scan costs more as the thread count grows. Any error counts as no match.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t == null)
                    continue;
                String n = t.getName();
                if (n == null)
                    continue;
                for (String hint : WORKER_NAME_HINTS) {
                    if (n.contains(hint)) {
                        matches++;
                        break;
                    }
                }
                // Checked after each thread, so the scan stops at the second match.
                if (matches >= 2)
                    return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void registerSharedExecutor(ExecutorService executor) {
        if (executor == null)
            return;
        // Duplicates are skipped, so a single unregister call removes the executor completely.
        if (!sharedExecutors.contains(executor)) {
            sharedExecutors.add(executor);
        }
    }

    public static void unregisterSharedExecutor(ExecutorService executor) {
        if (executor == null)
            return;
        sharedExecutors.remove(executor);
    }

    public static void registerSharedForkJoin(ForkJoinPool fj) {
        if (fj == null)
            return;
        if (!sharedFjPools.contains(fj)) {
            sharedFjPools.add(fj);
        }
    }

    public static void unregisterSharedForkJoin(ForkJoinPool fj) {
        if (fj == null)
            return;
        sharedFjPools.remove(fj);
    }

    private static ExecutorService pickAvailableSharedExecutor() {
        // Returns the first registered executor that is not shut down, in registration order, or
        // null when none qualifies.
        for (ExecutorService e : sharedExecutors) {
            if (e != null && !e.isShutdown() && !e.isTerminated())
                return e;
        }
        return null;
    }

    private static ExecutorService pickReusableCreatedExecutor() {
        for (ExecutorService e : createdExecutors) {
            if (e != null && !e.isShutdown() && !e.isTerminated())
                return e;
        }
        return null;
    }

    private static ForkJoinPool pickAvailableSharedFjPool() {
        for (ForkJoinPool fj : sharedFjPools) {
            // Only isShutdown is checked here, since a terminated pool is also shut down.
            if (fj != null && !fj.isShutdown()) {
                return fj;
            }
        }
        return null;
    }

    private static ForkJoinPool pickReusableCreatedFjPool() {
        for (ForkJoinPool fj : createdFjPools) {
            if (fj != null && !fj.isShutdown()) {
                return fj;
            }
        }
        return null;
    }

    /**
     * Stops only pools this class built; shared registrations keep running. Every executor is told
     * to shut down before any wait, so they drain in parallel. Each one then waits out what is
     * left of one common deadline: with 1000 ms, if the first takes 700 the second gets at most
     * 300, and is forced with shutdownNow if still running.
     */
    public static void shutdownAll(long timeoutMillis) {

        synchronized (createdExecutors) {
            for (ExecutorService e : createdExecutors) {
                try {
                    e.shutdown();
                } catch (Throwable ignored) {
                }
            }

            long deadline = System.currentTimeMillis() + timeoutMillis;
            for (ExecutorService e : createdExecutors) {
                try {
                    long timeLeft = Math.max(0, deadline - System.currentTimeMillis());
                    if (!e.awaitTermination(timeLeft, TimeUnit.MILLISECONDS)) {
                        try {
                            e.shutdownNow();
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            createdExecutors.clear();
        }

        // Fork-join pools only get shutdown, with no wait and no forced stop.
        synchronized (createdFjPools) {
            for (ForkJoinPool f : createdFjPools) {
                try {
                    f.shutdown();
                } catch (Throwable ignored) {
                }
            }
            createdFjPools.clear();
        }

    }

    /**
     * Names threads prefix-worker-1, -2 and so on, counting from 1 for each factory. Every build
     * attempt makes a new factory, so numbering restarts with each pool.
     */
    private static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger idx = new AtomicInteger(1);
        private final String prefix;
        private final ThreadGroup group;

        NamedDaemonThreadFactory(String prefix) {
            this.prefix = prefix == null ? "lc2h" : prefix;
            // Threads join the group of the thread that built the factory, not the group of
            // whichever thread later causes a worker to start.
            this.group = Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, prefix + "-worker-" + idx.getAndIncrement());
            try {
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
            } catch (Throwable ignored) {
            }
            t.setUncaughtExceptionHandler((th, ex) -> {
            });
            return t;
        }
    }
}
