/*
 * Hooks for chunk generation that start background precomputation, clean caches afterwards and
 * hand out PrecomputedData on request. Chunk positions, levels and generators arrive as plain
 * Objects, and convertChunkPos turns a position into a ChunkCoord by reflection.
 * onChunkGenerationStart runs noise, building and multi-chunk tasks on ThreadPoolManager pools,
 * stores their results in CacheManager caches, and asks AsyncManager to precompute neighbouring
 * chunks. onChunkGenerationComplete then evicts caches around the finished chunk. Timings go to
 * PerformanceMonitor, and failures are logged rather than thrown to the caller.
 */
package org.galderen.lc2h.integration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.LevelAccessor;

import org.galderen.lc2h.async.noise.MultiChunkOptimizer;
import org.galderen.lc2h.async.terrain.BuildingInfoOptimizer;
import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.performance.PerformanceMonitor;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public class LostCitiesIntegration {

    /**
     * One 256-slot buffer per thread, holding a 16x16 grid of samples, reused by every noise task
     * that runs on that thread.
     */
    private static final ThreadLocal<double[]> TLS_NOISE_BUFFER = ThreadLocal.withInitial(() -> new double[256]);

    public static void onChunkGenerationStart(Object chunkPos, Object level, Object chunkGenerator) {
        // When the thread pools are disabled, nothing is started at all, not even the neighbour
        // precomputation.
        if (!ThreadPoolManager.isEnabled()) {
            return;
        }

        try {
            ChunkCoord coord = convertChunkPos(chunkPos, level);
            long startTime = System.nanoTime();

            // allOf completes once all three tasks finish, and completes exceptionally if any one
            // of them fails.
            CompletableFuture<Void> precomputeFuture = CompletableFuture.allOf(
                precomputeNoiseData(coord, chunkGenerator),
                precomputeBuildingData(coord, level, chunkGenerator),
                precomputeMultiData(coord, level)
            );

            // The callback only records time and logs a failure, so the caller never waits for the
            // precomputation.
            precomputeFuture.whenComplete((result, throwable) -> {
                long duration = System.nanoTime() - startTime;
                PerformanceMonitor.recordOperationTime("precompute_total", duration);

                if (throwable != null) {
                    LCLogger.warn("Precomputation failed for chunk " + coord + ": " + throwable.getMessage());
                }
            });

            // AsyncManager receives a supplier and builds PrecomputedData for each neighbouring
            // coordinate it chooses.
            AsyncManager.precomputeSurrounding(coord, c -> createFullPrecomputedData(c, level, chunkGenerator));

        } catch (Exception e) {
            LCLogger.warn("Failed to start chunk generation optimization: " + e.getMessage());
        }
    }

    public static void onChunkGenerationComplete(Object chunkPos, long generationTimeNanos) {
        try {
            // With no level passed, the coordinate's dimension defaults to overworld.
            ChunkCoord coord = convertChunkPos(chunkPos, null);
            PerformanceMonitor.recordChunkGeneration(generationTimeNanos);
            CacheManager.evictAroundChunk(coord, 5);
            AsyncManager.cleanupOldEntries(coord, 10);
            MultiChunkOptimizer.evictAroundChunk(coord, 5);
            // Any Throwable from clearing the building caches is swallowed, so it never reaches
            // the outer debug log.
            try {
                BuildingInfoOptimizer.clearCaches();
            } catch (Throwable ignored) {
            }
        } catch (Exception e) {
            // Cleanup failures are only logged at debug level, so they stay silent by default.
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("Failed to complete chunk generation cleanup: " + e.getMessage());
            }
        }
    }

    public static PrecomputedData getOptimizedData(Object chunkPos, Object level, Object chunkGenerator) {
        try {
            ChunkCoord coord = convertChunkPos(chunkPos, level);
            // Returns data already precomputed for this coordinate, or builds it with the same
            // supplier used for neighbours; any exception yields the fallback data instead.
            return AsyncManager.getPrecomputedOrCompute(coord, c -> createFullPrecomputedData(c, level, chunkGenerator));
        } catch (Exception e) {
            LCLogger.warn("Failed to get optimized data, using fallback: " + e.getMessage());
            return createFallbackData();
        }
    }

    private static CompletableFuture<Void> precomputeNoiseData(ChunkCoord coord, Object chunkGenerator) {
        return ThreadPoolManager.submitNoise(() -> {
            long startTime = System.nanoTime();
            double[] scratch = TLS_NOISE_BUFFER.get();
            // The buffer may still hold the previous chunk's values from this thread, so it is
            // zeroed first.
            for (int i = 0; i < scratch.length; i++) scratch[i] = 0.0;

            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    double value = computeNoiseValue(coord, x, z);
                    // Index is x*16+z, so local column (8,8) lands at slot 136.
                    scratch[x * 16 + z] = value;
                }
            }

            String cacheKey = "noise_" + coord.toString();
            // Only the centre sample, slot 136, is cached, under a key of "noise_" plus the
            // coordinate text.
            CacheManager.getNoiseCache().put(cacheKey, scratch[16 * 8 + 8]);

            long duration = System.nanoTime() - startTime;
            PerformanceMonitor.recordOperationTime("precompute_noise", duration);
        });
    }

    private static CompletableFuture<Void> precomputeBuildingData(ChunkCoord coord, Object level, Object chunkGenerator) {
        // The lock key is the generator's class name, so when resource locks are on, all chunks
        // built by the same generator class share one lock; a null generator uses a fixed key.
        String stableKey = (chunkGenerator != null) ? chunkGenerator.getClass().getName() : "lostcities-generator-default";
        final long t0 = System.nanoTime();
        CompletableFuture<Void> infoFuture = ThreadPoolManager.submitBuilding(() -> {
            if (ThreadPoolManager.isResourceLocksEnabled()) {
                Object lock = ThreadPoolManager.getResourceLockForKey(stableKey);
                // Holding the lock serializes computing and persisting building info for every
                // task that shares the key.
                synchronized (lock) {
                    Object info = computeBuildingInfo(coord, level);
                    CacheManager.getBuildingInfoCache().putAndPersist(coord, info);
                }
            } else {
                Object info = computeBuildingInfo(coord, level);
                CacheManager.getBuildingInfoCache().putAndPersist(coord, info);
            }
            return null;
        });

        CompletableFuture<Void> heightFuture = ThreadPoolManager.submitBuilding(() -> {
            Object heightData = computeHeightData(coord);
            // The key packs the dimension with the block position of the chunk's centre, so chunk
            // (2,-1) gives block (40,-8).
            long heightKey = ChunkCoord.packWorldKey(coord.dimension(), coord.chunkX() * 16 + 8, coord.chunkZ() * 16 + 8);
            CacheManager.getHeightCache().put(heightKey, heightData);
            return null;
        });

        // t0 is taken before submission, so the recorded time also covers time spent waiting in
        // the pool queue.
        return CompletableFuture.allOf(infoFuture, heightFuture).whenComplete((r, t) -> {
            long duration = System.nanoTime() - t0;
            PerformanceMonitor.recordOperationTime("precompute_building", duration);
            if (t != null) {
                LCLogger.warn("precomputeBuildingData encountered an error: " + t.getMessage());
            }
        });
    }

    private static CompletableFuture<Void> precomputeMultiData(ChunkCoord coord, Object level) {
        return ThreadPoolManager.submitCache(() -> {
            long startTime = System.nanoTime();
            Object multiData = computeMultiChunk(coord, level);
            CacheManager.getMultiChunkCache().put(coord, multiData);
            long duration = System.nanoTime() - startTime;
            PerformanceMonitor.recordOperationTime("precompute_multi", duration);
            return null;
        });
    }

    /**
     * Differs from createFallbackData only in the "default" label, so callers can tell a built
     * result from a fallback one.
     */
    private static PrecomputedData createFullPrecomputedData(ChunkCoord coord, Object level, Object chunkGenerator) {
        try {
            PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(
                PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64);

            PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(
                0, false, "default", new PrecomputedData.HeightData(0, 256, 64));

            PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();

            return new PrecomputedData(noiseData, buildingData, cacheData);

        } catch (Exception e) {
            LCLogger.warn("Failed to create precomputed data for " + coord + ": " + e.getMessage());
            return createFallbackData();
        }
    }

    private static PrecomputedData createFallbackData() {
        PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(
            PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64);

        PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(
            0, false, "fallback", new PrecomputedData.HeightData(0, 256, 64));

        PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();

        return new PrecomputedData(noiseData, buildingData, cacheData);
    }

    private static ChunkCoord convertChunkPos(Object chunkPos, Object level) {
        // The level's dimension, or the overworld when no level is given.
        String dim = level instanceof LevelAccessor accessor ? CityChunkSpawnProtector.normalizeDimensionIdPublic(accessor) : "overworld";
        // A null position maps to chunk (0,0) instead of throwing.
        if (chunkPos == null) return ChunkCoord.of(dim, 0, 0);
        // Tries public fields first, then no-argument methods, then parsing toString, and finally
        // the identity hash.
        try {
            Class<?> cls = chunkPos.getClass();

            Integer cx = null;
            Integer cz = null;

            // Every field name is tried in order and a later match overwrites an earlier one for
            // the same axis, so a public x field wins over chunkX.
            String[] fieldCandidates = new String[]{"chunkX", "chunkZ", "x", "z", "posX", "posZ"};
            for (String f : fieldCandidates) {
                try {
                    Field fld = cls.getField(f);
                    Object val = fld.get(chunkPos);
                    if (val instanceof Number) {
                        int iv = ((Number) val).intValue();
                        // The axis comes from the lowercased name, so posX sets cx and chunkZ sets
                        // cz.
                        if (f.toLowerCase().contains("x")) cx = iv;
                        if (f.toLowerCase().contains("z")) cz = iv;
                    }
                } catch (NoSuchFieldException | IllegalAccessException ignored) { }
            }

            String[] methodCandidates = new String[]{"getX", "getZ", "getChunkX", "getChunkZ", "x", "z"};
            for (String m : methodCandidates) {
                // Methods are tried only while an axis is still missing, and the loop stops as
                // soon as both are known.
                if (cx != null && cz != null) break;
                try {
                    Method meth = cls.getMethod(m);
                    Object val = meth.invoke(chunkPos);
                    if (val instanceof Number) {
                        int iv = ((Number) val).intValue();
                        if (m.toLowerCase().contains("x")) cx = iv;
                        if (m.toLowerCase().contains("z")) cz = iv;
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) { }
            }

            // Last resort: take the first two integers from the string form
            if (cx == null || cz == null) {
                try {
                    String s = chunkPos.toString();

                    // An optional minus sign is kept, so "ChunkPos[3, -7]" yields 3 and -7;
                    // numbers too large for an int fail to parse and are skipped.
                    Matcher m = Pattern.compile("[-]?[0-9]+").matcher(s);
                    List<Integer> nums = new ArrayList<>();
                    while (m.find()) {
                        try {
                            nums.add(Integer.parseInt(m.group()));
                        } catch (Exception ignored) { }
                    }
                    // With fewer than two numbers the axes stay null and the identity-hash
                    // fallback applies.
                    if (nums.size() >= 2) {
                        cx = nums.get(0);
                        cz = nums.get(1);
                    }
                } catch (Exception ignored) { }
            }

            // The scaling applies to both axes if either one exceeds 10000 in magnitude, so
            // (10001, 5) becomes chunk (625, 0).
            if (cx != null && cz != null) {
                // Values this large are treated as block coordinates
                if (Math.abs(cx) > 10000 || Math.abs(cz) > 10000) {

                    // floorDiv rounds toward the lower chunk, so a negative block coordinate gives
                    // the chunk that holds it.
                    cx = Math.floorDiv(cx, 16);
                    cz = Math.floorDiv(cz, 16);
                }
                return ChunkCoord.of(dim, cx, cz);
            }
        } catch (Throwable ignored) {
        }
        // The high 16 bits become x and the low 16 bits become z, each in 0..65535; an identity
        // hash of 0x00030005 gives (3,5).
        int id = System.identityHashCode(chunkPos);
        int fx = (id >> 16) & 0xFFFF;
        int fz = id & 0xFFFF;
        return ChunkCoord.of(dim, fx, fz);
    }

    private static double computeNoiseValue(ChunkCoord coord, int x, int z) {
        // Uses world block coordinates scaled by 0.1, so chunk (0,0) at column (0,0) gives
        // sin(0)*cos(0) = 0.
        return Math.sin((coord.chunkX() * 16 + x) * 0.1) * Math.cos((coord.chunkZ() * 16 + z) * 0.1);
    }

    private static Object computeBuildingInfo(ChunkCoord coord, Object level) {
        return new Object();
    }

    private static Object computeHeightData(ChunkCoord coord) {
        return new Object();
    }

    private static Object computeMultiChunk(ChunkCoord coord, Object level) {
        return new Object();
    }
}
