/*
 * Starts background precomputation for one chunk and fills shared caches with derived terrain
 * values. Three tasks go to the noise, building and cache pools, and AsyncManager is then handed
 * neighbouring chunks to precompute. The tasks write a height field built from a sine/cosine
 * noise, a list of smooth borders, and per-side connection flags. Each path computes height the
 * same way: round(62 + 10·noise), clamped to 0..319. Every public entry point returns at once when
 * ThreadPoolManager reports pooling disabled, and failures are logged as warnings rather than
 * thrown. The street list and the connection map are both stored in the multi-chunk cache under
 * the chunk's own key.
 */
package org.galderen.lc2h.async.terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.util.ChunkSnapshot;
import org.galderen.lc2h.util.SnapshotManager;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public class TerrainFeatureOptimizer {

    /**
     * The region whose chunk Lost Cities is generating on this thread, set by the terrain feature
     * hook from generate's start to its return, so later hooks on the thread know the dimension.
     */
    private static final ThreadLocal<WorldGenRegion> GENERATING_REGION = new ThreadLocal<>();

    /**
     * A null argument removes this thread's entry instead of storing null, so a later get on the
     * same thread returns null.
     */
    public static void setGeneratingRegion(WorldGenRegion region) {
        if (region == null) GENERATING_REGION.remove(); else GENERATING_REGION.set(region);
    }

    public static WorldGenRegion getGeneratingRegion() {
        return GENERATING_REGION.get();
    }

    /**
     * The coordinate combines the level's normalized dimension id with the chunk's x and z. The
     * noise task receives no generator here.
     */
    public static void precomputeTerrainData(WorldGenRegion level, ChunkAccess chunk) {
        if (!ThreadPoolManager.isEnabled()) return;
        try {
            ChunkCoord coord = ChunkCoord.of(CityChunkSpawnProtector.normalizeDimensionIdPublic(level), chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
            CompletableFuture<Void> noise = ThreadPoolManager.submitNoise(() -> precomputeNoiseData(coord, null));
            CompletableFuture<Void> buildings = ThreadPoolManager.submitBuilding(() -> precomputeBuildingData(coord, level));
            CompletableFuture<Void> cache = ThreadPoolManager.submitCache(() -> precomputeCacheData(coord));
            // The combined future is never awaited, so the caller does not block. Each task
            // catches its own Exception, so this handler only sees throwables that escape those
            // catches.
            CompletableFuture.allOf(noise, buildings, cache).exceptionally(throwable -> {
                LCLogger.warn("Failed to precompute terrain data: " + throwable.getMessage());
                return null;
            });
            // Surrounding chunks go through computeFullTerrainData, which builds its result from
            // constants only and ignores the level passed here.
            AsyncManager.precomputeSurrounding(coord, c -> computeFullTerrainData(c, level, null));
        } catch (Exception e) {
            LCLogger.warn("Failed to start terrain precomputation: " + e.getMessage());
        }
    }

    /**
     * Before the tasks start, this looks for a published snapshot, waiting up to 200 ms if none
     * exists yet, and installs it if one arrives. Snapshot errors are swallowed so precomputation
     * still starts. Level is null for the building and surrounding tasks.
     */
    public static void precomputeTerrainData(ChunkCoord coord) {
        if (!ThreadPoolManager.isEnabled()) return;
        try {
            try {
                ChunkSnapshot snap = SnapshotManager.fetchPublished(coord);
                if (snap == null) snap = SnapshotManager.waitForPublished(coord, 200L);
                if (snap != null) {
                    SnapshotManager.setSnapshot(snap);
                }
            } catch (Throwable ignored) {}
            CompletableFuture<Void> noise = ThreadPoolManager.submitNoise(() -> precomputeNoiseData(coord, null));
            CompletableFuture<Void> buildings = ThreadPoolManager.submitBuilding(() -> precomputeBuildingData(coord, null));
            CompletableFuture<Void> cache = ThreadPoolManager.submitCache(() -> precomputeCacheData(coord));
            CompletableFuture.allOf(noise, buildings, cache).exceptionally(throwable -> {
                LCLogger.warn("Failed to precompute terrain data: " + throwable.getMessage());
                return null;
            });
            AsyncManager.precomputeSurrounding(coord, c -> computeFullTerrainData(c, null, null));
        } catch (Exception e) {
            LCLogger.warn("Failed to start terrain precomputation from snapshot: " + e.getMessage());
        } finally {
            // This runs on every exit after the enabled check, including when submitting the tasks
            // fails.
            try { SnapshotManager.clear(); } catch (Throwable ignored) {}
        }
    }

    /**
     * extractChunkPos ignores its argument, so every call to this overload precomputes overworld
     * chunk (0,0).
     */
    public static void precomputeTerrainData(Object level, Object chunkGenerator, Object chunkPos) {
        if (!ThreadPoolManager.isEnabled()) return;
        try {
            ChunkCoord coord = extractChunkPos(chunkPos);
            CompletableFuture<Void> noise = ThreadPoolManager.submitNoise(() -> precomputeNoiseData(coord, chunkGenerator));
            CompletableFuture<Void> buildings = ThreadPoolManager.submitBuilding(() -> precomputeBuildingData(coord, level));
            CompletableFuture<Void> cache = ThreadPoolManager.submitCache(() -> precomputeCacheData(coord));
            CompletableFuture.allOf(noise, buildings, cache).exceptionally(throwable -> {
                LCLogger.warn("Failed to precompute terrain data: " + throwable.getMessage());
                return null;
            });
            AsyncManager.precomputeSurrounding(coord, c -> computeFullTerrainData(c, level, chunkGenerator));
        } catch (Exception e) {
            LCLogger.warn("Failed to start terrain precomputation: " + e.getMessage());
        }
    }

    public static void optimizeBuildingGeneration(Object terrainFeature) {
        if (!ThreadPoolManager.isEnabled()) return;
        try {
            ThreadPoolManager.submitBuilding(() -> {
                optimizeBuildingPlacements(terrainFeature);
                return null;
            });
        } catch (Exception e) {
            LCLogger.warn("Failed to optimize building generation: " + e.getMessage());
        }
    }

    /**
     * Both the try path and the catch path return overworld chunk (0,0), whatever chunkPos is.
     */
    private static ChunkCoord extractChunkPos(Object chunkPos) {
        try {
            return ChunkCoord.of("overworld", 0, 0);
        } catch (Exception e) {
            return ChunkCoord.of("overworld", 0, 0);
        }
    }

    /**
     * Evaluates the noise for all 256 columns and discards the results, so nothing is cached.
     * Columns map to world blocks as chunkX·16 + x: chunk 2, column 3 gives block 35. The
     * generator argument is unused.
     */
    private static Void precomputeNoiseData(ChunkCoord coord, Object chunkGenerator) {
        try {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    computeNoiseValue(coord.chunkX() * 16 + x, coord.chunkZ() * 16 + z);
                }
            }
        } catch (Exception e) {
            LCLogger.warn("Failed to precompute noise data for " + coord + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Layout and heights run in parallel, and join blocks this thread until both finish.
     * computeStreetNetwork runs after the join so that in-chunk edge heights are already cached.
     * Neighbour edge columns lie outside the chunk and are computed on demand.
     */
    private static Void precomputeBuildingData(ChunkCoord coord, Object level) {
        try {
            CompletableFuture<Void> layoutF = ThreadPoolManager.submitBuilding(() -> { computeBuildingLayout(coord); return null; });
            CompletableFuture<Void> heightF = ThreadPoolManager.submitNoise(() -> computeHeightMaps(coord));
            CompletableFuture.allOf(layoutF, heightF).join();
            computeStreetNetwork(coord);
        } catch (Exception e) {
            LCLogger.warn("Failed to precompute building data for " + coord + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Warmup runs first, so connection estimates can reuse heights written earlier.
     */
    private static Void precomputeCacheData(ChunkCoord coord) {
        try {
            warmupCaches(coord);
            precomputeConnections(coord);
        } catch (Exception e) {
            LCLogger.warn("Failed to precompute cache data for " + coord + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Only yields the current thread; the feature object is not read.
     */
    private static void optimizeBuildingPlacements(Object terrainFeature) {
        Thread.yield();
    }

    /**
     * Product of sine and cosine at 0.1 radians per block, so the result lies in -1..1. At x = 0
     * it is 0 for every z.
     */
    private static double computeNoiseValue(int x, int z) {
        return Math.sin(x * 0.1) * Math.cos(z * 0.1);
    }

    /**
     * Draws ten random doubles and discards them. Nothing is stored, and coord is unused.
     */
    private static void computeBuildingLayout(ChunkCoord coord) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < 10; i++) {
            rnd.nextDouble();
        }
    }

    /**
     * Submits one noise-pool task per x row (16 tasks), each writing 16 heights under packed world
     * keys. The join waits for all rows, so rowsDone reads 16 when every task completed.
     */
    private static void computeHeightMaps(ChunkCoord coord) {
        AtomicInteger rowsDone = new AtomicInteger(0);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            final int fx = x;
            futures.add(ThreadPoolManager.submitNoise(() -> {
                for (int z = 0; z < 16; z++) {
                    int worldX = coord.chunkX() * 16 + fx;
                    int worldZ = coord.chunkZ() * 16 + z;
                    double n = computeNoiseValue(worldX, worldZ);
                    // Noise 0.5 gives 67, and -1 gives 52. This noise keeps heights within 52..72,
                    // so the clamp never changes them.
                    int height = (int) Math.round(62.0 + n * 10.0);
                    if (height < 0) height = 0;
                    if (height > 319) height = 319;
                    long key = ChunkCoord.packWorldKey(coord.dimension(), worldX, worldZ);
                    CacheManager.getHeightCache().put(key, height);
                }
                rowsDone.incrementAndGet();
            }));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        if (LCLogger.isDebugEnabled()) LCLogger.debug("Height maps computed for " + coord + " rows=" + rowsDone.get());
    }

    /**
     * For each side, compares the height at the middle of the chunk's edge with the first column
     * across the border. If they differ by at most 3 blocks, the neighbour is added. East/west
     * sides use the middle z, north/south sides the middle x. For chunk (0,0) the west check
     * compares (0,8) with (-1,8).
     */
    private static void computeStreetNetwork(ChunkCoord coord) {
        try {
            List<ChunkCoord> neighbors = new ArrayList<>();
            int midX = coord.chunkX() * 16 + 8;
            int midZ = coord.chunkZ() * 16 + 8;
            if (isBorderSmooth(coord, midZ, -1, 0)) neighbors.add(coord.offset(-1, 0));
            if (isBorderSmooth(coord, midZ, 1, 0)) neighbors.add(coord.offset(1, 0));
            if (isBorderSmooth(coord, midX, 0, -1)) neighbors.add(coord.offset(0, -1));
            if (isBorderSmooth(coord, midX, 0, 1)) neighbors.add(coord.offset(0, 1));
            // The list may be empty. It shares this key with the connection map written by
            // precomputeConnections.
            CacheManager.getMultiChunkCache().put(coord, neighbors);
        } catch (Exception e) {
            LCLogger.warn("Street network precompute failed for " + coord + ": " + e.getMessage());
        }
    }

    /**
     * Samples offsets 0, 5, 10 and 15 on each axis, 16 points in all. Noise is keyed by string and
     * height by packed long. A height is written only when absent, so values from
     * computeHeightMaps or readOrComputeHeight stay as they are.
     */
    private static void warmupCaches(ChunkCoord coord) {
        try {
            for (int dx = 0; dx <= 15; dx += 5) {
                for (int dz = 0; dz <= 15; dz += 5) {
                    int worldX = coord.chunkX() * 16 + dx;
                    int worldZ = coord.chunkZ() * 16 + dz;
                    double n = computeNoiseValue(worldX, worldZ);
                    CacheManager.getNoiseCache().put(makeNoiseKey(coord.dimension(), worldX, worldZ), n);
                    long packed = ChunkCoord.packWorldKey(coord.dimension(), worldX, worldZ);
                    Object existing = CacheManager.getHeightCache().get(packed);
                    if (existing == null) {
                        int height = (int) Math.round(62.0 + n * 10.0);
                        if (height < 0) height = 0;
                        if (height > 319) height = 319;
                        CacheManager.getHeightCache().put(packed, height);
                    }
                }
            }
            // After the samples, a marker holding a seeded flag and the current time is stored
            // through putAndPersist.
            Map<String, Object> marker = new HashMap<>();
            marker.put("seeded", Boolean.TRUE);
            marker.put("timestamp", System.currentTimeMillis());
            CacheManager.getBuildingInfoCache().putAndPersist(coord, marker);
        } catch (Exception e) {
            LCLogger.warn("Cache warmup failed for " + coord + ": " + e.getMessage());
        }
    }

    /**
     * Loops over all eight neighbours, but only the four sides do work; diagonal tasks return null
     * at once. connectionLock is local to this call, so it serializes only these four tasks, not
     * other calls for the same chunk.
     */
    private static void precomputeConnections(ChunkCoord coord) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        final Object connectionLock = new Object();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                final int fdx = dx;
                final int fdz = dz;
                futures.add(ThreadPoolManager.submitCache(() -> {
                    ChunkCoord neighbor = coord.offset(fdx, fdz);
                    // True when exactly one offset is zero: (0,1) is a side, while (1,1) fails
                    // both equality tests and yields false.
                    boolean cardinal = (fdx == 0) ^ (fdz == 0);
                    if (cardinal) {
                        boolean connected = estimateConnection(coord, neighbor);
                        // computeIfAbsent ensures an entry exists. If another type is already
                        // stored for this chunk, a new map replaces it on the put below; the lock
                        // makes the four side tasks share that one map.
                        synchronized (connectionLock) {
                            Object existing = CacheManager.getMultiChunkCache().computeIfAbsent(coord, k -> new ConcurrentHashMap<>());
                            ConcurrentHashMap<String, Boolean> connMap = existing instanceof ConcurrentHashMap ? (ConcurrentHashMap<String, Boolean>) existing : new ConcurrentHashMap<>();
                            // Keys are the offsets as text, such as "-1,0" for the west neighbour.
                            connMap.put(fdx + "," + fdz, connected);
                            CacheManager.getMultiChunkCache().put(coord, connMap);
                        }
                    }
                    return null;
                }));
            }
        }
        // Blocks the calling cache-pool thread until all eight tasks finish.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    /**
     * Every argument is ignored, so the data is identical for each chunk.
     */
    private static PrecomputedData computeFullTerrainData(ChunkCoord coord, Object level, Object chunkGenerator) {
        PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64);
        PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(0, false, "default", new PrecomputedData.HeightData(0, 256, 64));
        PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();
        return new PrecomputedData(noiseData, buildingData, cacheData);
    }

    /**
     * For example, "noise:overworld:35:-7".
     */
    private static String makeNoiseKey(String dim, int worldX, int worldZ) {
        return "noise:" + dim + ":" + worldX + ":" + worldZ;
    }

    /**
     * Picks the chunk's edge column (offset 0 or 15) and the column just outside it (offset -1 or
     * 16) on the same line. For chunk (1,0) with dx = 1 and mid 8, that compares (31,8) with
     * (32,8).
     */
    private static boolean isBorderSmooth(ChunkCoord coord, int midCoord, int dx, int dz) {
        int ax, az, bx, bz;
        int baseX = coord.chunkX() * 16;
        int baseZ = coord.chunkZ() * 16;
        if (dx != 0) {
            ax = dx < 0 ? baseX : baseX + 15;
            az = midCoord;
            bx = dx < 0 ? baseX - 1 : baseX + 16;
            bz = midCoord;
        } else {
            ax = midCoord;
            az = dz < 0 ? baseZ : baseZ + 15;
            bx = midCoord;
            bz = dz < 0 ? baseZ - 1 : baseZ + 16;
        }
        int hA = readOrComputeHeight(coord.dimension(), ax, az);
        int hB = readOrComputeHeight(coord.dimension(), bx, bz);
        return Math.abs(hA - hB) <= 3;
    }

    /**
     * Compares the centre columns (offset 8) of the two chunks. For (0,0) and (1,0) these are
     * (8,8) and (24,8), 16 blocks apart.
     */
    private static boolean estimateConnection(ChunkCoord a, ChunkCoord b) {
        int ax = a.chunkX() * 16 + 8;
        int az = a.chunkZ() * 16 + 8;
        int bx = b.chunkX() * 16 + 8;
        int bz = b.chunkZ() * 16 + 8;
        int hA = readOrComputeHeight(a.dimension(), ax, az);
        int hB = readOrComputeHeight(b.dimension(), bx, bz);
        return Math.abs(hA - hB) <= 3;
    }

    /**
     * Only an Integer counts as a cache hit. Otherwise the height is computed with the shared
     * formula and stored, so later reads hit. Concurrent callers may both compute and put, but
     * they store the same value.
     */
    private static int readOrComputeHeight(String dim, int worldX, int worldZ) {
        long packed = ChunkCoord.packWorldKey(dim, worldX, worldZ);
        Object v = CacheManager.getHeightCache().get(packed);
        if (v instanceof Integer) return (Integer) v;
        double n = computeNoiseValue(worldX, worldZ);
        int height = (int) Math.round(62.0 + n * 10.0);
        if (height < 0) height = 0;
        if (height > 319) height = 319;
        CacheManager.getHeightCache().put(packed, height);
        return height;
    }
}
