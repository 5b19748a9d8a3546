/*
 * Deduplicates and schedules per-chunk computation of PrecomputedData, giving every caller for the
 * same ChunkCoord one shared CompletableFuture. A request passes a debounce check first. It then
 * runs inline when ThreadPoolManager is disabled, returns a future already in precomputeCache, or
 * atomically inserts a TaskEntry and queues work. That work goes to the PriorityScheduler started
 * by initialize, or to batchQueue, which a batch worker drains when no scheduler exists. Payloads
 * look their entry up again when they run, complete its future, and remove it on failure;
 * handleFailure counts failures and disables threading once ten have accumulated. Pruning, radius
 * cleanup and stopScheduler bound the cache and cancel the futures they drop, and the counters
 * feed the debug getters.
 */
package org.galderen.lc2h.core.async;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.core.threading.ThreadPoolManagerAdapter;
import org.galderen.lc2h.core.util.Metrics;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.telemetry.TelemetryService;
import org.galderen.lc2h.util.ChunkCoord;

/**
 * All state is static, so the cache, queues and counters are shared by every thread that requests
 * precomputation in the process.
 */
public class AsyncManager {
/**
 * Holds one TaskEntry per coord while its work is pending and after it succeeds, so later requests
 * get the completed future directly; failures, pruning, cleanupOldEntries and stopScheduler remove
 * entries.
 */
private static final ConcurrentHashMap<ChunkCoord, TaskEntry> precomputeCache = new ConcurrentHashMap<>();

    /**
     * Soft bound that pruneCacheIfNeeded checks after new entries are reserved, so the map can
     * briefly exceed it between prunes.
     */
    private static final int MAX_PRECOMPUTE_CACHE_ENTRIES = 2000;
    /**
     * Cumulative; handleFailure compares its sum against MAX_FAILURES, and the success and request
     * counters appear in its log lines and in getStats.
     */
    private static final java.util.concurrent.atomic.LongAdder failureCount = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder successCount = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder requestCount = new java.util.concurrent.atomic.LongAdder();
    // Metrics for scheduler/debug visibility
    private static final java.util.concurrent.atomic.LongAdder cacheHits = new java.util.concurrent.atomic.LongAdder();
    /**
     * Incremented when a sync-function task starts running; getAverageComputeMillis divides
     * totalComputeTimeNanos by it.
     */
    private static final java.util.concurrent.atomic.LongAdder tasksCreated = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder totalComputeTimeNanos = new java.util.concurrent.atomic.LongAdder();
    /**
     * Entries are added only by the synchronous-function entry point and removed nowhere here, so
     * its size counts distinct coords seen since class load.
     */
    private static final java.util.concurrent.ConcurrentHashMap<ChunkCoord, Boolean> uniqueCoords = new java.util.concurrent.ConcurrentHashMap<>();
    // Batch worker queue and scheduler support
    private static final java.util.concurrent.ConcurrentLinkedQueue<ChunkCoord> batchQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Guard that lets at most one batch worker be pending or running; the worker's finally block
     * or a scheduling failure sets it back to false.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean batchWorkerScheduled = new java.util.concurrent.atomic.AtomicBoolean(false);
    private static final java.util.concurrent.atomic.LongAdder batchesScheduled = new java.util.concurrent.atomic.LongAdder();
    /**
     * Counts requests answered by an existing entry, either inside the debounce window or because
     * another caller reserved the coord first.
     */
    private static final java.util.concurrent.atomic.LongAdder coalescedRequests = new java.util.concurrent.atomic.LongAdder();

    /**
     * Each request overwrites the time for its coord; the previous value is what the debounce
     * check compares against.
     */
    private static final java.util.concurrent.ConcurrentHashMap<ChunkCoord, Long> lastRequestNano = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Read once at class load; 50_000_000 ns is 50 ms. Example: requests at t=0 and t=30 ms with
     * an entry present return the cached future early, while one at t=60 ms takes the normal path,
     * which also returns that future if the entry still exists.
     */
    private static final long DEBOUNCE_NANOS = Long.getLong("lc.precompute.debounce_nanos", 50_000_000L); // Default 50 ms

    /**
     * Used only to delay batch-worker submission by the delay the adaptive controller decides.
     */
    private static final ScheduledExecutorService coalesceScheduler = ThreadPoolManagerAdapter.getSharedScheduler();

    /**
     * Filled by enqueueFinalize and run only when a caller invokes drainFinalizers, on that
     * caller's thread.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Runnable> finalizeQueue =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Copy of the config value, refreshed at the start of each batch-worker run so that both
     * setBatchSize and direct config edits take effect on the next run.
     */
    private static int BATCH_SIZE = MultithreadingConfig.BATCH_SIZE;

    /**
     * Stays null until initialize succeeds, and is reset to null if startup throws; whether it is
     * null decides, per new entry, between the scheduler path and the batch-queue path.
     */
    private static PriorityScheduler priorityScheduler = null;
    private static final AdaptiveLoadController adaptiveController = AdaptiveLoadController.get();

    /**
     * Threshold on the cumulative failure count; reaching it makes handleFailure disable
     * ThreadPoolManager.
     */
    private static final int MAX_FAILURES = 10;
    /**
     * Cleared by stopScheduler, so a later initialize builds and starts a fresh scheduler.
     */
    private static boolean initialized = false;

    /**
     * Sets the flag before any startup work, so a repeat call returns early even if scheduler
     * startup failed.
     */
    public static void initialize() {
        if (initialized) {
            LCLogger.info("AsyncManager already initialized, skipping");
            return;
        }

        initialized = true;

        LCLogger.infoBox("Async Manager Init", new String[]{
            "Max failure threshold: " + MAX_FAILURES,
            "Precomputation cache: READY",
            "Thread safety: ENABLED"
        });
        LCLogger.info("AsyncManager initialized");
        // Start PriorityScheduler here (supervise with defensive logging)
        try {
            // Example: 8 cores gives fg = max(1, min(4, 2)) = 2 and bg = 6; 1 core gives fg = 1
            // and bg = max(1, 0) = 1. The batch size is clamped to 6..16, so 32 becomes 16 and 3
            // becomes 6.
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            int fg = Math.max(1, Math.min(cores / 2, 2));
            int bg = Math.max(1, cores - fg);
            int batch = Math.max(6, Math.min(16, BATCH_SIZE));
            priorityScheduler = new PriorityScheduler(fg, bg, batch, 200, 2000);
            priorityScheduler.start();
            // Start telemetry service publisher (best-effort)
            try { TelemetryService.start(); } catch (Throwable ignored) {}
            // Start vine cluster cleaner
            try {
                // The cleaner starts only if the logger already knows a server; otherwise it is
                // skipped without logging.
                net.minecraft.server.MinecraftServer server = org.galderen.lc2h.logging.LCLogger.getServer();
                if (server != null) {
                    VineClusterCleaner.start(server);
                }
            } catch (Throwable ignored) {}
            if (LCLogger.isDebugEnabled()) LCLogger.debug("PriorityScheduler started fg=" + fg + " bg=" + bg + " batch=" + batch);
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("Failed to start PriorityScheduler: " + t.getMessage());
            priorityScheduler = null;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Get or start an asynchronous precomputation for the given chunk coordinate.
     * If the runtime is running in vanilla-fallback mode (ThreadPoolManager disabled)
     * the computation will be executed synchronously and an already-completed
     * CompletableFuture will be returned to preserve calling semantics.
     */
    public static CompletableFuture<PrecomputedData> getOrStartPrecomputation(
            ChunkCoord coord, Function<ChunkCoord, PrecomputedData> computeFunction) {
        // Delegates with type OTHER and score 0.0.
        return getOrStartPrecomputation(coord, computeFunction, PriorityTaskType.OTHER, 0.0);
    }

    /**
     * The future returned is shared: each caller asking for the same coord while its entry exists
     * gets the same instance, completed by whichever thread runs the task.
     */
    public static CompletableFuture<PrecomputedData> getOrStartPrecomputation(
            ChunkCoord coord,
            Function<ChunkCoord, PrecomputedData> computeFunction,
            PriorityTaskType taskType,
            double initialScore) {
        requestCount.increment();
        // Debounce: ignore duplicate requests for the same coord within DEBOUNCE_NANOS
        uniqueCoords.putIfAbsent(coord, Boolean.TRUE);
        long now = System.nanoTime();
        Long prev = lastRequestNano.put(coord, now);
        // Counted as coalesced even when no entry exists, in which case the request carries on
        // down the normal path.
        if (prev != null && (now - prev) < DEBOUNCE_NANOS) {
            coalescedRequests.increment();
            Metrics.increment("async.coalesced_requests");
            TaskEntry maybeEntry = precomputeCache.get(coord);
            if (maybeEntry != null) {
                cacheHits.increment();
                Metrics.increment("async.cache_hits");
                return maybeEntry.future;
            }
        }

        // A null type becomes OTHER and a NaN or infinite score becomes 0.0, so the PriorityTask
        // always gets a usable type and score.
        PriorityTaskType resolvedType = taskType == null ? PriorityTaskType.OTHER : taskType;
        double resolvedScore = Double.isFinite(initialScore) ? initialScore : 0.0;
        // This metric is recorded only while debug logging is on.
        if (resolvedType != PriorityTaskType.OTHER && org.galderen.lc2h.logging.LCLogger.isDebugEnabled()) {
            org.galderen.lc2h.core.util.Metrics.increment("async.priority_tagged");
        }

        // With threading disabled, including after handleFailure reaches its threshold, the
        // function runs on the caller's thread and the cache is bypassed, so repeat calls
        // recompute; a thrown exception comes back as a failed future instead.
        if (!ThreadPoolManager.isEnabled()) {
            try {
                return CompletableFuture.completedFuture(computeFunction.apply(coord));
            } catch (Throwable t) {
                CompletableFuture<PrecomputedData> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }

        // Fast path: return existing cached future
        TaskEntry existingEntry = precomputeCache.get(coord);
        // A plain get avoids taking the per-key lock of compute when the entry already exists.
        if (existingEntry != null) {
            cacheHits.increment();
            Metrics.increment("async.cache_hits");
            return existingEntry.future;
        }

        // Atomically reserve a slot in the cache and enqueue on priority scheduler (preferred)
        final TaskEntry[] holder = new TaskEntry[1];
        // compute runs this lambda atomically for the key, so exactly one caller creates the entry
        // and submits work, and every other caller sees the existing one. Submission happens
        // inside the lambda, so the payload can start before the mapping is visible.
        precomputeCache.compute(coord, (k, existing) -> {
            if (existing != null) {
                holder[0] = existing;
                return existing;
            }
            CompletableFuture<PrecomputedData> f = new CompletableFuture<>();
            final TaskEntry te = new TaskEntry(f);
            // Stored on the entry so the payload reads it at run time, and compared by identity
            // below to tell the creator from a late caller.
            te.syncFn = computeFunction;

            if (priorityScheduler != null) {
                // Packs the block coordinates of the chunk centre: chunk (2, -1) gives block x =
                // 40 and z = -8.
                long packed = ChunkCoord.packWorldKey(coord.dimension(), coord.chunkX() * 16 + 8, coord.chunkZ() * 16 + 8);
                // The payload looks the entry up again at run time instead of capturing te, so an
                // entry pruned or cleaned up before it runs makes the task a no-op; the pruning
                // cancels its future. computeIfPresent waits for a compute still holding the key,
                // where get would see no entry yet.
                Runnable payload = () -> {
                    TaskEntry entry = precomputeCache.computeIfPresent(coord, (key, v) -> v);
                    if (entry == null) return;
                    Function<ChunkCoord, PrecomputedData> sync = entry.syncFn;
                    Function<ChunkCoord, java.util.concurrent.CompletableFuture<PrecomputedData>> async = entry.asyncFn;
                    long start = System.nanoTime();
                    try {
                        tasksCreated.increment();
                        Metrics.increment("async.tasks_created");
                        // The sync result completes the future on the scheduler thread, and the
                        // duration is measured from this payload's start.
                        if (sync != null) {
                            PrecomputedData data = sync.apply(coord);
                            successCount.increment();
                            long dur = System.nanoTime() - start;
                            totalComputeTimeNanos.add(dur);
                            entry.future.complete(data);
                        } else if (async != null) {
                            java.util.concurrent.CompletableFuture<PrecomputedData> f2 = async.apply(coord);
                            // On failure, removes whatever entry holds the key and fails its
                            // future; on success, completes the entry currently mapped, which need
                            // not be the one read at payload start.
                            f2.whenComplete((data, ex) -> {
                                if (ex != null) {
                                    handleFailure(ex);
                                    TaskEntry tEntry = precomputeCache.remove(coord);
                                    if (tEntry != null) tEntry.future.completeExceptionally(ex);
                                } else {
                                    successCount.increment();
                                    totalComputeTimeNanos.add(System.nanoTime() - start);
                                    TaskEntry tEntry = precomputeCache.get(coord);
                                    if (tEntry != null) tEntry.future.complete(data);
                                }
                            });
                        } else {
                            precomputeCache.remove(coord);
                        }
                    } catch (Throwable t) {
                        // An exception from the function counts as a failure, drops the entry and
                        // fails the future, so getPrecomputedOrCompute callers fall back to
                        // computing on their own thread.
                        handleFailure(t);
                        precomputeCache.remove(coord);
                        if (entry != null) entry.future.completeExceptionally(t);
                    }
                };

                PriorityTask pt = new PriorityTask(packed, resolvedType, resolvedScore, payload);
                priorityScheduler.submit(pt);
                Metrics.increment("async.enqueued");
                // Runs while the compute lambda still holds the key; it is rate-limited so that
                // frequent submissions do not re-evaluate load each time.
                refreshAdaptiveState();
            } else {
                // Fallback: enqueue into batchQueue if scheduler not available
                batchQueue.add(coord);
                Metrics.increment("async.enqueued");
            }

            holder[0] = te;
            return te;
        });

        TaskEntry resultEntry = holder[0];
        if (resultEntry == null) {
            CompletableFuture<PrecomputedData> fb = new CompletableFuture<>();
            fb.completeExceptionally(new IllegalStateException("failed to reserve task entry"));
            return fb;
        }

        // Two callers passing different function instances race, and the loser sees the winner's
        // function here, so it is counted as coalesced and skips scheduling and pruning.
        if (resultEntry.syncFn != computeFunction) {
            coalescedRequests.increment();
            cacheHits.increment();
            return resultEntry.future; // another compute was already queued for this coord
        }

        // The batch path prunes inside scheduleBatchWorkerIfNeeded, so only the scheduler path
        // prunes directly here.
        if (priorityScheduler == null) {
            // Ensure batch worker is scheduled to drain batchQueue if no scheduler
            scheduleBatchWorkerIfNeeded();
        } else {
            pruneCacheIfNeeded();
        }

        return resultEntry.future;
    }

    /**
     * Unlike the synchronous variant, this one does not record uniqueCoords or debounce metrics,
     * and it queues with a fixed type and score. When threading is disabled, it returns the
     * function's own future rather than a new one.
     */
    public static CompletableFuture<PrecomputedData> getOrStartPrecomputationAsync(
            ChunkCoord coord, Function<ChunkCoord, CompletableFuture<PrecomputedData>> computeFunction) {
        requestCount.increment();
        long now = System.nanoTime();
        Long prev = lastRequestNano.put(coord, now);
        if (prev != null && (now - prev) < DEBOUNCE_NANOS) {
            coalescedRequests.increment();
            TaskEntry maybeEntry = precomputeCache.get(coord);
            if (maybeEntry != null) {
                cacheHits.increment();
                return maybeEntry.future;
            }
        }

        if (!ThreadPoolManager.isEnabled()) {
            try { return computeFunction.apply(coord); } catch (Throwable t) {
                CompletableFuture<PrecomputedData> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }

        TaskEntry existingEntry = precomputeCache.get(coord);
        if (existingEntry != null) {
            cacheHits.increment();
            return existingEntry.future;
        }

        final TaskEntry[] holder = new TaskEntry[1];
        precomputeCache.compute(coord, (k, existing) -> {
            if (existing != null) {
                holder[0] = existing;
                return existing;
            }
            CompletableFuture<PrecomputedData> f = new CompletableFuture<>();
            TaskEntry te = new TaskEntry(f);
            // Only asyncFn is set, so the sync branches of payloads and the batch worker skip this
            // entry.
            te.asyncFn = computeFunction;

            if (priorityScheduler != null) {
                long packed = ChunkCoord.packWorldKey(coord.dimension(), coord.chunkX() * 16 + 8, coord.chunkZ() * 16 + 8);
                // Does not increment tasksCreated; the recorded duration runs until the returned
                // future completes, not just until the function returns.
                Runnable payload = () -> {
                    TaskEntry entry = precomputeCache.computeIfPresent(coord, (key, v) -> v);
                    if (entry == null) return;
                    Function<ChunkCoord, java.util.concurrent.CompletableFuture<PrecomputedData>> async = entry.asyncFn;
                    long start = System.nanoTime();
                    try {
                        if (async != null) {
                            java.util.concurrent.CompletableFuture<PrecomputedData> f2 = async.apply(coord);
                            f2.whenComplete((data, ex) -> {
                                if (ex != null) {
                                    handleFailure(ex);
                                    TaskEntry tEntry = precomputeCache.remove(coord);
                                    if (tEntry != null) tEntry.future.completeExceptionally(ex);
                                } else {
                                    successCount.increment();
                                    totalComputeTimeNanos.add(System.nanoTime() - start);
                                    TaskEntry tEntry = precomputeCache.get(coord);
                                    if (tEntry != null) tEntry.future.complete(data);
                                }
                            });
                        } else {
                            precomputeCache.remove(coord);
                        }
                    } catch (Throwable t) {
                        handleFailure(t);
                        TaskEntry te2 = precomputeCache.remove(coord);
                        if (te2 != null) te2.future.completeExceptionally(t);
                    }
                };

                // Queued with type OTHER and score 1.0 whatever the caller's context.
                PriorityTask pt = new PriorityTask(packed, PriorityTaskType.OTHER, 1.0, payload);
                priorityScheduler.submit(pt);
                refreshAdaptiveState();
            } else {
                batchQueue.add(coord);
            }
            holder[0] = te;
            return te;
        });

        TaskEntry resultEntry = holder[0];
        if (resultEntry == null) {
            CompletableFuture<PrecomputedData> fb = new CompletableFuture<>();
            fb.completeExceptionally(new IllegalStateException("failed to reserve task entry"));
            return fb;
        }

        // Same identity test as the synchronous variant: a different asyncFn means another caller
        // reserved this coord first.
        if (resultEntry.asyncFn != computeFunction) {
            coalescedRequests.increment();
            cacheHits.increment();
            return resultEntry.future;
        }

        // With the scheduler present, this path submits without pruning; pruning then depends on
        // other callers.
        if (priorityScheduler == null) {
            scheduleBatchWorkerIfNeeded();
        }
        return resultEntry.future;
    }

    /**
     * The compareAndSet makes only one caller schedule a worker; callers that lose rely on the
     * running worker rescheduling itself while batchQueue is non-empty.
     */
    private static void scheduleBatchWorkerIfNeeded() {
        if (!batchWorkerScheduled.compareAndSet(false, true)) {
            return; // worker already scheduled
        }
        AdaptiveLoadController.LoadSnapshot snapshot = buildLoadSnapshot();
        AdaptiveLoadController.Decision decision = adaptiveController.evaluate(snapshot);
        // A negative delay is clamped to zero, so the worker is submitted at once from the
        // caller's thread.
        long delay = Math.max(0L, decision.delayMillis());

        if (delay <= 0L) {
            submitBatchWorkerNow();
        } else {
            try {
                // Delayed submission runs on the shared scheduler; if it fails, the flag is reset
                // so the next request can schedule again.
                coalesceScheduler.schedule(() -> {
                    try {
                        submitBatchWorkerNow();
                    } catch (Throwable t) {
                        batchWorkerScheduled.set(false);
                        if (LCLogger.isDebugEnabled()) LCLogger.debug("batch worker execution failed: " + t.getMessage());
                    }
                }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Throwable t) {
                batchWorkerScheduled.set(false);
                if (LCLogger.isDebugEnabled()) LCLogger.debug("Failed to schedule batch worker: " + t.getMessage());
            }
        }

        // Opportunistic bounded pruning
        pruneCacheIfNeeded();
    }

    /**
     * At most one evaluation per 5_000_000 ns (5 ms); the returned decision is discarded here, and
     * errors are swallowed so that submission is not disturbed.
     */
    private static void refreshAdaptiveState() {
        try {
            if (adaptiveController.lastDecisionAgoNanos() < 5_000_000L) {
                return;
            }
            AdaptiveLoadController.LoadSnapshot snapshot = buildLoadSnapshot();
            adaptiveController.evaluate(snapshot);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Takes the larger of the scheduler's and the latest telemetry's counts, then adds the batch
     * queue size to pending. Example with a scheduler: scheduler pending 10, telemetry 14 and
     * queue 3 give a snapshot pending of 17.
     */
    private static AdaptiveLoadController.LoadSnapshot buildLoadSnapshot() {
        int pending = 0;
        int background = 0;
        if (priorityScheduler != null) {
            try {
                pending = Math.max(pending, priorityScheduler.getPendingUniqueCount());
                background = Math.max(background, priorityScheduler.getBackgroundQueueSize());
            } catch (Throwable ignored) {
            }
        }
        org.galderen.lc2h.telemetry.SchedulerSnapshot telemetry = org.galderen.lc2h.telemetry.TelemetryService.latest();
        if (telemetry != null) {
            pending = Math.max(pending, telemetry.pendingUnique);
            background = Math.max(background, telemetry.backgroundQueue);
        }
        int batchQueueSize = batchQueue.size();
        if (priorityScheduler == null) {
            pending = Math.max(pending, batchQueueSize);
            background = Math.max(background, batchQueueSize);
        }
        // Clamped to at least 1 so the controller never sees zero threads.
        int totalThreads = Math.max(1, ThreadPoolManager.getTotalThreads());
        double cpuLoad = ThreadPoolManager.getSystemCpuLoad();
        return new AdaptiveLoadController.LoadSnapshot(pending + batchQueueSize, background, batchQueueSize, totalThreads, cpuLoad);
    }


    /**
     * The future is final and shared by all callers for a coord; the function fields are volatile
     * so that a payload on another thread sees the function set by the creating caller.
     */
    private static final class TaskEntry {
        final CompletableFuture<PrecomputedData> future;
        volatile Function<ChunkCoord, PrecomputedData> syncFn;
        volatile Function<ChunkCoord, CompletableFuture<PrecomputedData>> asyncFn;
        TaskEntry(CompletableFuture<PrecomputedData> f) { this.future = f; }
    }

    /**
     * The worker runs on the building pool and handles up to BATCH_SIZE queued coords per run.
     * start is taken once per batch, so each task's recorded duration includes the tasks before it
     * in that batch.
     */
    private static void submitBatchWorkerNow() {
        batchesScheduled.increment();
        Metrics.increment("async.batches_scheduled");
        ThreadPoolManager.submitBuilding(() -> {
            long start = System.nanoTime();
            try {
                int processed = 0;
                // Re-read from config each run and clamped to at least 1.
                BATCH_SIZE = Math.max(1, MultithreadingConfig.BATCH_SIZE);
                while (processed < BATCH_SIZE) {
                    ChunkCoord coord = batchQueue.poll();
                    if (coord == null) break;
                    TaskEntry entry = precomputeCache.get(coord);
                    // A coord whose entry was pruned or cleaned up is skipped but still counts
                    // toward the batch limit.
                    if (entry == null) { processed++; continue; }
                    Function<ChunkCoord, PrecomputedData> sync = entry.syncFn;
                    Function<ChunkCoord, CompletableFuture<PrecomputedData>> async = entry.asyncFn;
                    CompletableFuture<PrecomputedData> target = entry.future;
                    try {
                        tasksCreated.increment();
                        Metrics.increment("async.tasks_created");
                        if (sync != null) {
                            PrecomputedData data = sync.apply(coord);
                            successCount.increment();
                            Metrics.increment("async.tasks_succeeded");
                            long dur = System.nanoTime() - start;
                            totalComputeTimeNanos.add(dur);
                            target.complete(data);
                        } else if (async != null) {
                            CompletableFuture<PrecomputedData> f = async.apply(coord);
                            f.whenComplete((data, ex) -> {
                                if (ex != null) {
                                    handleFailure(ex);
                                    Metrics.increment("async.task_failure");
                                    TaskEntry tEntry = precomputeCache.remove(coord);
                                    if (tEntry != null) tEntry.future.completeExceptionally(ex);
                                } else {
                                    successCount.increment();
                                    long dur = System.nanoTime() - start;
                                    totalComputeTimeNanos.add(dur);
                                    TaskEntry tEntry = precomputeCache.get(coord);
                                    if (tEntry != null) tEntry.future.complete(data);
                                }
                            });
                        } else {
                            // No valid compute function available
                            precomputeCache.remove(coord);
                        }
                    } catch (Throwable t) {
                        handleFailure(t);
                        Metrics.increment("async.task_failure");
                        precomputeCache.remove(coord);
                        if (target != null) target.completeExceptionally(t);
                    }
                    processed++;
                }
                return null;
            } finally {
                // The flag is cleared before the emptiness check, so the rescheduling call can win
                // the compareAndSet for coords that arrived during this run.
                batchWorkerScheduled.set(false);
                // If more work arrived after we finished, reschedule.
                if (!batchQueue.isEmpty()) scheduleBatchWorkerIfNeeded();
            }
        }).exceptionally(throwable -> {
            batchWorkerScheduled.set(false);
            return null;
        });
    }

    /**
     * Set the processing batch size at runtime. This updates the static config field
     * as well as the local batch size. Non-positive values are ignored.
     */
    public static void setBatchSize(int n) {
        // The worker picks up the new size on its next run, while the scheduler's batch size is
        // fixed when initialize runs.
        if (n <= 0) return;
        MultithreadingConfig.BATCH_SIZE = n;
        BATCH_SIZE = n;
    }

    public static int getBatchSize() {
        return BATCH_SIZE;
    }

    public static long getBatchesScheduled() {
        return batchesScheduled.sum();
    }

    /**
     * Prune the precompute cache if it grows beyond MAX_PRECOMPUTE_CACHE_ENTRIES.
     * This is a best-effort, bounded cleanup that first removes completed futures
     * and then arbitrary entries if still too large, cancelling their futures.
     */
    private static synchronized void pruneCacheIfNeeded() {
        try {
            int size = precomputeCache.size();
            if (size <= MAX_PRECOMPUTE_CACHE_ENTRIES) return;
            // First pass: remove completed futures
            precomputeCache.entrySet().removeIf(e -> {
                TaskEntry te = e.getValue();
                CompletableFuture<PrecomputedData> f = (te == null) ? null : te.future;
                // isDone is also true for futures that failed or were cancelled, so those are
                // dropped too.
                return f == null || f.isDone();
            });
            // Second pass: if still too big, remove arbitrary entries until size is acceptable.
            while (precomputeCache.size() > MAX_PRECOMPUTE_CACHE_ENTRIES) {
                // A fresh iterator each round takes the first key in the map's iteration order,
                // which is not insertion or age order.
                Iterator<org.galderen.lc2h.util.ChunkCoord> it = precomputeCache.keySet().iterator();
                if (!it.hasNext()) break;
                org.galderen.lc2h.util.ChunkCoord k = it.next();
                TaskEntry removed = precomputeCache.remove(k);
                if (removed != null) removed.future.cancel(false);
            }
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("pruneCacheIfNeeded failed: " + t.getMessage());
        }
    }

    /**
     * Issues (2r+1)^2 requests, 25 for r = 2, each going through debounce and the cache; it does
     * nothing while threading is disabled, and a negative radius gives no iterations.
     */
    public static void precomputeSurrounding(ChunkCoord center, Function<ChunkCoord, PrecomputedData> computeFunction) {
        if (!ThreadPoolManager.isEnabled()) return;
        int r = MultithreadingConfig.PRECOMPUTE_RADIUS;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                ChunkCoord coord = center.offset(dx, dz);
                getOrStartPrecomputation(coord, computeFunction);
            }
        }
    }

    /**
     * Exceptions thrown by the fallback computeFunction call propagate to the caller.
     */
    public static PrecomputedData getPrecomputedOrCompute(
            ChunkCoord coord, Function<ChunkCoord, PrecomputedData> computeFunction) {
        try {
            CompletableFuture<PrecomputedData> f = getOrStartPrecomputation(coord, computeFunction);
            // Blocks the caller until the task finishes. On any failure the entry is removed and
            // the function runs on this thread, so a slow failure costs the full wait plus a
            // second compute. A failed task has counted itself, and a cancelled one was pruned.
            return f.get();
        } catch (Exception e) {
            LCLogger.warn("Failed to get precomputed data for chunk " + coord + ", computing synchronously: " + e.getMessage());
            precomputeCache.remove(coord);
            if (!(e instanceof java.util.concurrent.ExecutionException) && !(e instanceof java.util.concurrent.CancellationException)) handleFailure(e);
            return computeFunction.apply(coord);
        }
    }

    /**
     * Returns a cached future without touching any counters; only a miss goes through the full
     * request path.
     */
    public static CompletableFuture<PrecomputedData> getPrecomputedOrComputeAsync(
            ChunkCoord coord, Function<ChunkCoord, PrecomputedData> computeFunction) {
        TaskEntry entry = precomputeCache.get(coord);
        if (entry != null) return entry.future;
        return getOrStartPrecomputation(coord, computeFunction);
    }

    /**
     * Runs on the caller's thread over the whole map, and entries within range stay, completed or
     * not.
     */
    public static void cleanupOldEntries(ChunkCoord center, int radius) {
        precomputeCache.entrySet().removeIf(entry -> {
            ChunkCoord coord = entry.getKey();
            int dx = Math.abs(coord.chunkX() - center.chunkX());
            int dz = Math.abs(coord.chunkZ() - center.chunkZ());
            // Uses the square (Chebyshev) distance, so a coord 3 chunks away on both axes survives
            // a radius of 3. A pending entry removed here has its future cancelled.
            boolean far = dx > radius || dz > radius;
            if (far) entry.getValue().future.cancel(false);
            return far;
        });
    }

    // Getters for debug/metrics
    public static long getCacheHits() { return cacheHits.sum(); }
    public static long getTasksCreated() { return tasksCreated.sum(); }
    public static long getTotalComputeTimeNanos() { return totalComputeTimeNanos.sum(); }
    /**
     * Example: 150_000_000 ns over 30 tasks gives 150 ms / 30 = 5 ms; zero tasks returns 0.0 to
     * avoid dividing by zero.
     */
    public static double getAverageComputeMillis() {
        long created = tasksCreated.sum();
        if (created == 0) return 0.0;
        return (totalComputeTimeNanos.sum() / 1_000_000.0) / created;
    }

    public static int getUniqueCoordsCount() { return uniqueCoords.size(); }
    /**
     * Example: 200 requests over 150 unique coords gives 50 duplicates, which is 25%; a
     * non-positive difference returns 0.0.
     */
    public static double getDuplicatesPercent() {
        long req = requestCount.sum();
        if (req == 0) return 0.0;
        long uniq = uniqueCoords.size();
        long dups = req - uniq;
        if (dups <= 0) return 0.0;
        return (dups * 100.0) / req;
    }
    public static long getCoalescedRequests() { return coalescedRequests.sum(); }
    /**
     * Both values are read from the adaptive controller's latest state.
     */
    public static int getAdaptiveThrottleLevel() { return adaptiveController.throttleLevel(); }
    public static long getAdaptiveCoalesceMillis() { return adaptiveController.currentCoalesceMillis(); }

    /**
     * The count is cumulative, so every call at or past MAX_FAILURES logs a stack trace and
     * disables ThreadPoolManager again. After that, the entry points compute inline.
     */
    private static void handleFailure(Throwable throwable) {
        failureCount.increment();
        int failures = (int) failureCount.sum();
        LCLogger.warn("Async task failure #" + failures + ": " + throwable.getMessage());
        LCLogger.warn(String.format("Async stats at failure: %d successful computations, %d requests, %d failures, %d in cache",
                (int) successCount.sum(), requestCount.sum(), failures, precomputeCache.size()));

        if (failures >= MAX_FAILURES) {
            LCLogger.error("Too many async failures (" + failures + "), disabling threading");
            LCLogger.error("Last failure stack trace:");
            // Prints frames up to and including the first one whose class name contains the given
            // text, or the whole trace if none matches.
            for (StackTraceElement element : throwable.getStackTrace()) {
                LCLogger.error("  at " + element.toString());
                if (element.getClassName().contains("lcmultithreaded")) {
                    break;
                }
            }
            ThreadPoolManager.disable();
        }
    }

    public static int getCacheSize() {
        return precomputeCache.size();
    }

    public static org.galderen.lc2h.core.async.PriorityScheduler getPriorityScheduler() {
        return priorityScheduler;
    }

    public static int getRequestCount() {
        // The int cast wraps once the sum passes Integer.MAX_VALUE, as do the other int getters.
        return (int) requestCount.sum();
    }

    public static int getSuccessCount() {
        return (int) successCount.sum();
    }

    public static int getFailureCount() {
        return (int) failureCount.sum();
    }

    /**
     * Built from separate sums, so the numbers are not a consistent snapshot while tasks are
     * running.
     */
    public static String getStats() {
        return String.format("Async stats: %d successful, %d requests, %d failures, %d in cache",
                (int) successCount.sum(), (int) requestCount.sum(), (int) failureCount.sum(), precomputeCache.size());
    }

    /**
     * Attempt to stop any running priority scheduler instance.
     */
    public static void stopScheduler() {
        try {
            if (priorityScheduler != null) {
                priorityScheduler.stop();
            }
        } catch (Throwable ignored) {}
        // The stopped scheduler drops its queued tasks, so their entries are cancelled, and the
        // next server in the same process starts a new scheduler.
        precomputeCache.values().forEach(e -> e.future.cancel(false));
        precomputeCache.clear();
        initialized = false;
    }

    /**
     * Enqueue a finalizer to be run by drainFinalizers().
     */
    public static void enqueueFinalize(Runnable r) {
        // Null finalizers are dropped so that draining never has to check for them.
        if (r == null) return;
        finalizeQueue.add(r);
    }

    /**
     * Drain finalizer queue, running each finalizer and logging failures.
     */
    public static void drainFinalizers() {
        Runnable r;
        // Keeps polling until the queue is empty, so finalizers added during the drain also run; a
        // failing finalizer is logged only in debug and does not stop the rest.
        while ((r = finalizeQueue.poll()) != null) {
            try {
                r.run();
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) LCLogger.debug("finalizer failed: " + t.getMessage());
            }
        }
    }
}
