/*
 * Periodically picks chunks near each player for precomputation and starts that work within a
 * fixed budget. start schedules tick at a fixed rate on a single daemon thread, and tick hands the
 * real work to ServerRescheduler.runOnServer. For each level it scores the grid of chunks around
 * each player by distance and look direction and merges the scores per chunk. It then starts
 * AsyncManager precomputations in map order until the warmupBudget semaphore runs out, with
 * warmupsInFlight keeping a chunk from being started twice. computeWarmup is the compute function
 * handed to AsyncManager.
 */
package org.galderen.lc2h.core.threading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.FrustumScorer;
import org.galderen.lc2h.core.async.PriorityTaskType;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.util.RateLimitedLogger;
import org.galderen.lc2h.util.ServerRescheduler;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public class PlayerPreloader {
    /**
     * Volatile and replaceable: stop shuts the executor down without discarding it, so start
     * builds a new one when it finds it shut down.
     */
    private static volatile ScheduledExecutorService scheduler = createScheduler();
    private static volatile boolean started = false;

    /**
     * Caps how many precomputations started here can be unfinished at once: the default is 48 from
     * lc.preloader.max_inflight, never below 8, so a setting of 4 gives 8.
     */
    private static final int MAX_INFLIGHT_WARMUPS = Math.max(8, Integer.getInteger("lc.preloader.max_inflight", 48));
    private static final Semaphore warmupBudget = new Semaphore(MAX_INFLIGHT_WARMUPS);
    /**
     * Chunks whose precomputation was started here and has not finished; it is used as a set, and
     * the value is always TRUE.
     */
    private static final ConcurrentHashMap<ChunkCoord, Boolean> warmupsInFlight = new ConcurrentHashMap<>();

    private static ScheduledExecutorService createScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LC2H-Preloader");
            // A daemon thread, so this thread alone does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Synchronized with stop and does nothing while already started. started is set before
     * scheduling and put back to false on any failure, so a later call can try again.
     */
    public static synchronized void start(MinecraftServer server) {
        if (started) return;
        if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = createScheduler();
        }
        started = true;
        // At least 10 seconds: a configured 5 gives 10, and 30 stays 30. The first tick comes 5
        // seconds after start.
        int period = Math.max(10, MultithreadingConfig.CLEANUP_INTERVAL_SECONDS);
        try {
            scheduler.scheduleAtFixedRate(() -> tick(server), 5, period, TimeUnit.SECONDS);
            LCLogger.info("Player preloader started (period=" + period + "s)");
        } catch (RejectedExecutionException rex) {
            try {
                // recreate and retry once
                scheduler = createScheduler();
                scheduler.scheduleAtFixedRate(() -> tick(server), 5, period, TimeUnit.SECONDS);
                LCLogger.info("Player preloader started after recreating scheduler (period=" + period + "s)");
            } catch (Throwable t) {
                started = false;
                LCLogger.warn("Failed to start player preloader: " + t.getMessage());
            }
        } catch (Throwable t) {
            started = false;
            LCLogger.warn("Failed to start player preloader: " + t.getMessage());
        }
    }

    public static synchronized void stop() {
        try {
            // shutdownNow drops any tick still waiting; precomputations already running still
            // release their permits when their futures complete.
            if (scheduler != null) scheduler.shutdownNow();
        } catch (Throwable ignored) {}
        started = false;
        LCLogger.info("Player preloader stopped");
    }

    private static void tick(MinecraftServer server) {
        // Skips the tick when there is no server or when ThreadPoolManager or AsyncManager is not
        // ready; the schedule stays in place and the next tick checks again.
        if (server == null || !ThreadPoolManager.isEnabled() || !AsyncManager.isInitialized()) return;

        ServerRescheduler.runOnServer(() -> {
            try {
                // Finalizer draining runs first, and its failures never stop the scan.
                try { org.galderen.lc2h.core.async.AsyncManager.drainFinalizers(); } catch (Throwable ignored) {}
                for (var level : server.m_129785_()) {
                    // Scores are merged per level, so a chunk near two players gets one entry that
                    // combines both.
                    Map<ChunkCoord, Double> agg = new HashMap<>();
                    List<ChunkCoord> centersToCleanup = new ArrayList<>();

                    for (var player : level.m_6907_()) {
                        ChunkPos cp = player.m_146902_();
                        // The same dimension id as generation uses for this level's chunks.
                        String dim = CityChunkSpawnProtector.normalizeDimensionIdPublic(level);
                        ChunkCoord center = ChunkCoord.of(dim, cp.f_45578_, cp.f_45579_);
                        // Each player's chunk is kept for the cleanup pass after warmups are
                        // started.
                        centersToCleanup.add(center);

                        int r = MultithreadingConfig.PRECOMPUTE_RADIUS;
                        try {
                            // Defaults used when m_20252_(1.0F) returns null or throws: a look of
                            // (0, 1).
                            double lookX = 0.0;
                            double lookZ = 1.0;
                            try {
                                Vec3 v = player.m_20252_(1.0F);
                                if (v != null) {
                                    lookX = v.f_82479_;
                                    lookZ = v.f_82481_;
                                }
                            } catch (Throwable ignored) {}

                            // A square of (2r+1)² chunks around the player: radius 2 gives 25, and
                            // radius 0 gives only the player's own chunk.
                            for (int dx = -r; dx <= r; dx++) {
                                for (int dz = -r; dz <= r; dz++) {
                                    ChunkCoord cc = center.offset(dx, dz);
                                    // Centre of the chunk in block units: chunk 3 gives 56, and
                                    // chunk -1 gives -8.
                                    int worldX = cc.chunkX() * 16 + 8;
                                    int worldZ = cc.chunkZ() * 16 + 8;
                                    double relX = worldX - player.m_20183_().m_123341_();
                                    double relZ = worldZ - player.m_20183_().m_123343_();
                                    double distSq = relX * relX + relZ * relZ;
                                    // Dot product of the look x/z with the offset, divided by the
                                    // distance floored at 1 so the player's own chunk never
                                    // divides by zero. An offset of (0, 40) with a look of (0, 1)
                                    // gives 40/40 = 1; an offset of (16, 0) gives 0.
                                    double lookDot = (relX * lookX + relZ * lookZ) / Math.max(1.0, Math.sqrt(distSq));
                                    double score = FrustumScorer.scoreFor(distSq, lookDot);
                                    // SUM adds every player's score; WEIGHTED adds the score times
                                    // 1/(1 + distance), so at 3 blocks the weight is 0.25; any
                                    // other strategy keeps the highest score.
                                    switch (MultithreadingConfig.AGGREGATION_STRATEGY) {
                                        case SUM -> agg.merge(cc, score, (a, b) -> a + b);
                                        case WEIGHTED -> {
                                            double weight = 1.0 / (1.0 + Math.sqrt(distSq));
                                            agg.merge(cc, score * weight, (a, b) -> a + b);
                                        }
                                        default -> agg.merge(cc, score, (a, b) -> Math.max(a, b));
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // If scoring a player fails, that player's centre goes to
                            // AsyncManager.precomputeSurrounding instead; chunks already scored
                            // for that player stay in agg.
                            try {
                                AsyncManager.precomputeSurrounding(center, c -> computeWarmup(level, c));
                            } catch (Throwable ignored) {}
                        }
                    }

                    // HashMap order is not score order, so the chunks left over when the budget
                    // runs out are not necessarily the lowest scoring; they wait for a later tick.
                    for (var e : agg.entrySet()) {
                        ChunkCoord cc = e.getKey();
                        double score = e.getValue();
                        // Infinite or NaN scores are passed on as 0.0.
                        double resolvedScore = Double.isFinite(score) ? score : 0.0;
                        // Every path below returns this permit exactly once: on a duplicate, on an
                        // already completed future, on completion of a pending future, or when
                        // starting throws.
                        if (!warmupBudget.tryAcquire()) {
                            break;
                        }
                        if (warmupsInFlight.putIfAbsent(cc, Boolean.TRUE) != null) {
                            warmupBudget.release();
                            continue;
                        }
                        try {
                            java.util.concurrent.CompletableFuture<org.galderen.lc2h.data.PrecomputedData> future =
                                AsyncManager.getOrStartPrecomputation(cc, c -> computeWarmup(level, c), PriorityTaskType.NOISE, resolvedScore);
                            // An already completed future frees its slot at once rather than
                            // through a callback.
                            if (future.isDone()) {
                                warmupsInFlight.remove(cc);
                                warmupBudget.release();
                                continue;
                            }
                            // whenComplete runs on success and failure alike, so a failed
                            // precomputation also frees its slot.
                            future.whenComplete((ignoredResult, ignoredError) -> {
                                warmupsInFlight.remove(cc);
                                warmupBudget.release();
                            });
                        } catch (Throwable ignored) {
                            warmupsInFlight.remove(cc);
                            warmupBudget.release();
                        }
                    }

                    // Cleanup runs after the warmups and passes a radius two chunks wider than the
                    // scoring grid: a radius of 3 gives 5.
                    for (ChunkCoord center : centersToCleanup) {
                        AsyncManager.cleanupOldEntries(center, MultithreadingConfig.PRECOMPUTE_RADIUS + 2);
                    }
                }
            } catch (Throwable t) {
                // One failing level ends the whole tick, since this catch sits outside the level
                // loop; the rate-limited logger keys the message on preloader-tick.
                RateLimitedLogger.warn("preloader-tick", "Preloader tick error: " + t.getMessage());
            }
        });
    }

    /**
     * Its level and chunk arguments are not read; it only pings the executors and returns fixed
     * data.
     */
    private static PrecomputedData computeWarmup(ServerLevel level, ChunkCoord c) {
        // Submit light warmup subtasks to each phase executor, waiting briefly on each
        try {
            // All three waits share one try, so a timeout or failure on one skips the rest; the
            // calling thread blocks for at most about 300 ms.
            ThreadPoolManager.submitNoise(() -> {}).get(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            ThreadPoolManager.submitBuilding(() -> null).get(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            ThreadPoolManager.submitCache(() -> null).get(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}

        // Return a minimal empty PrecomputedData without doing heavy work
        return new org.galderen.lc2h.data.PrecomputedData(
            new org.galderen.lc2h.data.PrecomputedData.NoiseData(org.galderen.lc2h.data.PrecomputedData.EMPTY_NOISE, org.galderen.lc2h.data.PrecomputedData.EMPTY_NOISE, 64),
            new org.galderen.lc2h.data.PrecomputedData.BuildingData(0, false, "", new org.galderen.lc2h.data.PrecomputedData.HeightData(0, 256, 64)),
            new org.galderen.lc2h.data.PrecomputedData.CacheData()
        );
    }
}
