/*
 * Holds four process-wide caches as static fields, hands them out through getters, and runs one
 * daemon thread that empties any cache grown well past its capacity. The caches exist from class
 * load, so the getters work before initialize() has run. initialize() logs the capacities,
 * schedules the periodic sweep and registers a JVM shutdown hook that stops the scheduler and
 * clears every cache. shutdownAll() stops the scheduler at once, clears the caches and resets the
 * flag, so a later initialize() builds a fresh scheduler and schedules the sweep again.
 */
package org.galderen.lc2h.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;

/**
 * Centralized cache management for all LC2H performance caches
 * Provides bounded caches with automatic cleanup to prevent memory leaks
 */
public class CacheManager {

    // Building info cache
    private static final ThreadSafeCache<ChunkCoord, Object> buildingInfoCache =
        new ThreadSafeCache<>("BuildingInfo", 5000);

    // Multi-chunk data cache
    private static final ThreadSafeCache<ChunkCoord, Object> multiChunkCache =
        new ThreadSafeCache<>("MultiChunk", 1000);

    // Height data cache
    private static final PrimitiveLongCache<Object> heightCache =
        new PrimitiveLongCache<>(2000);

    // Noise cache
    private static final ThreadSafeCache<String, Double> noiseCache =
        new ThreadSafeCache<>("Noise", 10000);

    // Cleanup scheduler
    private static final ThreadFactory CLEANUP_THREADS = r -> {
        Thread t = new Thread(r, "LC2H-CacheCleanup");
        // Daemon, so the idle cleanup thread never keeps the JVM from exiting.
        t.setDaemon(true);
        return t;
    };
    /**
     * Not final: initialize() replaces it after shutdownAll() has shut it down, because a
     * shut-down executor rejects new tasks.
     */
    private static ScheduledExecutorService cleanupScheduler = Executors.newScheduledThreadPool(1, CLEANUP_THREADS);

    private static boolean initialized = false;

    public static void initialize() {
        // Repeated calls return here without scheduling a second sweep or adding another shutdown
        // hook.
        if (initialized) {
            LCLogger.info("CacheManager already initialized, skipping");
            return;
        }

        initialized = true;
        LCLogger.infoBox("Cache Manager Init", new String[] {
            "BuildingInfo capacity: " + buildingInfoCache.getMaxSize(),
            "MultiChunk capacity: " + multiChunkCache.getMaxSize(),
            "Height capacity: " + heightCache.getMaxSize(),
            "Noise capacity: " + noiseCache.getMaxSize(),
            "Cleanup interval: " + MultithreadingConfig.CLEANUP_INTERVAL_SECONDS + "s"
        });

        // Schedule periodic cleanup, on a new scheduler when shutdownAll() stopped the last one
        if (cleanupScheduler.isShutdown()) cleanupScheduler = Executors.newScheduledThreadPool(1, CLEANUP_THREADS);
        // The initial delay equals the period, so the first sweep runs one full interval after
        // initialize(), not at once.
        cleanupScheduler.scheduleAtFixedRate(() -> {
            // The catch keeps an exception inside the task, since scheduleAtFixedRate suppresses
            // all later runs of a task that throws.
            try {
                performPeriodicCleanup();
                if (LCLogger.isDebugEnabled()) {
                    logCacheStats();
                }
            } catch (Exception e) {
                LCLogger.warn("Cache cleanup failed: " + e.getMessage());
            }
        }, MultithreadingConfig.CLEANUP_INTERVAL_SECONDS, MultithreadingConfig.CLEANUP_INTERVAL_SECONDS, TimeUnit.SECONDS);

        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(CacheManager::shutdown));

        LCLogger.info("CacheManager initialized; all caches ready for use");
    }

    // Getters for different cache types
    public static ThreadSafeCache<ChunkCoord, Object> getBuildingInfoCache() {
        return buildingInfoCache;
    }

    public static ThreadSafeCache<ChunkCoord, Object> getMultiChunkCache() {
        return multiChunkCache;
    }

    public static PrimitiveLongCache<Object> getHeightCache() {
        return heightCache;
    }

    public static ThreadSafeCache<String, Double> getNoiseCache() {
        return noiseCache;
    }

    public static long getBuildingCacheHits() {
        return buildingInfoCache.getHits();
    }

    public static long getBuildingCacheMisses() {
        return buildingInfoCache.getMisses();
    }

    public static int getBuildingCacheSize() {
        return buildingInfoCache.size();
    }

    public static long getNoiseCacheHits() {
        return noiseCache.getHits();
    }

    public static long getNoiseCacheMisses() {
        return noiseCache.getMisses();
    }

    public static int getNoiseCacheSize() {
        return noiseCache.size();
    }

    // Evict entries around a chunk coordinate on the chunk-keyed caches
    public static void evictAroundChunk(org.galderen.lc2h.util.ChunkCoord center, int radius) {
        // Only the ChunkCoord-keyed caches can be filtered by position; the height cache is keyed
        // by long and the noise cache by String.
        buildingInfoCache.evictAroundChunk(center, radius);
        multiChunkCache.evictAroundChunk(center, radius);
        // heightCache and noiseCache intentionally not evicted here
    }

    public static void clearAllCaches() {
        buildingInfoCache.clear();
        multiChunkCache.clear();
        heightCache.clear();
        noiseCache.clear();
        LCLogger.info("All caches cleared");
    }

    private static void logCacheStats() {}

    private static void performPeriodicCleanup() {
        // Caffeine/ConcurrentHashMap handles its own eviction, but we can clear if needed
        if (buildingInfoCache.size() > buildingInfoCache.getMaxSize() * 1.5) {
            buildingInfoCache.clear();
        }
        if (multiChunkCache.size() > multiChunkCache.getMaxSize() * 1.5) {
            multiChunkCache.clear();
        }
        // PrimitiveLongCache never evicts on put, so this sweep is what bounds the height cache:
        // with capacity 2000 it is cleared once it holds more than 3000 entries.
        if (heightCache.size() > heightCache.getMaxSize() * 1.5) {
            heightCache.clear();
        }
        if (noiseCache.size() > noiseCache.getMaxSize() * 1.5) {
            noiseCache.clear();
        }
    }

    private static void shutdown() {
        cleanupScheduler.shutdown();
        try {
            // Waits up to five seconds for a running sweep to finish before interrupting it.
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupScheduler.shutdownNow();
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread can still see it.
            Thread.currentThread().interrupt();
        }

        clearAllCaches();
    }

    public static void shutdownAll() {
        try {
            // Unlike shutdown(), this does not wait for a sweep in progress, and any failure is
            // ignored so the caches are still cleared.
            cleanupScheduler.shutdownNow();
        } catch (Throwable ignored) {
        }
        clearAllCaches();
        // Resetting the flag lets initialize() run again; it then replaces the shut-down
        // scheduler.
        initialized = false;
        if (LCLogger.isDebugEnabled()) {
            LCLogger.debug("CacheManager shutdown completed");
        }
    }
}
