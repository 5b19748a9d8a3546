/*
 * Answers building-info and height lookups from caches inside mixin callbacks, and warms those
 * caches. Handlers take a chunk key in whatever form the caller has and turn it into a ChunkCoord
 * by reflection where they can. They read CacheManager's shared caches first and, failing that,
 * two local maps keyed by the raw object or by a string. A value is returned through the callback
 * only on a hit; on a building-info miss, handleGetBuildingInfo starts precomputation, through
 * AsyncManager when ThreadPoolManager is enabled or inline otherwise, and puts the resulting
 * PrecomputedData into PrecomputedDataSpillStore. The cache* methods fill the stores the handlers
 * read, and clearCaches empties all four.
 */
package org.galderen.lc2h.async.terrain;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.util.RateLimitedLogger;
import org.galderen.lc2h.util.ServerRescheduler;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class BuildingInfoOptimizer {

    /**
     * Holds building info under keys that are not ChunkCoord instances, keyed by the caller's raw
     * object. As a ConcurrentHashMap it rejects null keys and values.
     */
    private static final ConcurrentHashMap<Object, Object> buildingInfoLocal = new ConcurrentHashMap<>();
    /**
     * Holds heights whose key did not contain two integers; handleHeightCalculation looks them up
     * as buildingInfo.toString() + "_" + level.
     */
    private static final ConcurrentHashMap<String, Object> heightLocal = new ConcurrentHashMap<>();

    public static void prefetchGetBuildingInfo(Object key, Object provider) {
        if (key == null || provider == null) return;
        try {
            ChunkCoord coord = convertToChunkCoord(key);
            if (coord == null) return;
            // With the pool off nothing is prefetched here, unlike handleGetBuildingInfo, which
            // then computes inline.
            if (!ThreadPoolManager.isEnabled()) return;
            if (CacheManager.getBuildingInfoCache().get(coord) == null) {
                AsyncManager.precomputeSurrounding(coord, c -> computeBuildingData(c, provider));
            }
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("prefetchGetBuildingInfo failed: " + t.getMessage());
        }
    }

    public static void handleGetBuildingInfo(Object key, Object provider, CallbackInfoReturnable<Object> cir) {
        try {
            ChunkCoord coord = (key instanceof ChunkCoord) ? (ChunkCoord) key : convertToChunkCoord(key);
            Object cached = coord != null
                    ? CacheManager.getBuildingInfoCache().get(coord)
                    : buildingInfoLocal.get(key);
            // Only a cached object that passes the class check short-circuits the original method;
            // any other cached value is ignored.
            if (cached != null && isLostCitiesBuildingInfo(cached)) {
                cir.setReturnValue(cached);
                return;
            }
            // On a miss no return value is set, so the original lookup still runs and the work
            // below only warms caches for later calls. A key that cannot be converted gets no
            // precompute.
            if (coord != null) {
                if (ThreadPoolManager.isEnabled()) {
                    AsyncManager.precomputeSurrounding(coord, c -> computeBuildingData(c, provider));
                    // The future is not awaited. The spill store is filled from the completion
                    // callback, on whichever thread completes it.
                    CompletableFuture<PrecomputedData> f =
                            AsyncManager.getPrecomputedOrComputeAsync(coord, c -> computeBuildingData(c, provider));
                    f.whenComplete((data, err) -> {
                        if (data != null) {
                            try { PrecomputedDataSpillStore.put(coord, data); } catch (Throwable ignored) {}
                        } else if (err != null && LCLogger.isDebugEnabled()) {
                            LCLogger.debug("Async precompute failed for " + coord + ": " + err.getMessage());
                        }
                    });
                } else {
                    // With the pool off, the whole computation runs on the calling thread before
                    // the handler returns.
                    PrecomputedData data = computeBuildingData(coord, provider);
                    if (data != null) { try { PrecomputedDataSpillStore.put(coord, data); } catch (Throwable ignored) {} }
                }
            }
        } catch (Throwable t) {
            LCLogger.warn("Failed to optimize BuildingInfo.getBuildingInfo: " + t.getMessage());
        }
    }

    public static void handleHeightCalculation(Object buildingInfo, String level, CallbackInfoReturnable<Object> cir) {
        try {
            long packed = -1L;
            try {
                ChunkCoord coord = convertToChunkCoord(buildingInfo);
                // Heights are keyed by the block at the chunk's centre; e.g. chunk (3, -2) packs
                // world x 56 and z -24.
                if (coord != null) packed = ChunkCoord.packWorldKey(coord.dimension(), coord.chunkX() * 16 + 8, coord.chunkZ() * 16 + 8);
            } catch (Throwable ignored) {}
            Object cached = null;
            if (packed != -1L) {
                cached = CacheManager.getHeightCache().get(packed);
            }
            // Falls back to the string key when the object did not convert or the shared cache had
            // no entry.
            if (cached == null) {
                String cacheKey = buildingInfo.toString() + "_" + level;
                cached = heightLocal.get(cacheKey);
            }
            // As with building info, a miss leaves the original calculation to run.
            if (cached != null) cir.setReturnValue(cached);
        } catch (Throwable t) {
            LCLogger.warn("Failed to optimize height calculation: " + t.getMessage());
        }
    }

    public static void cacheBuildingInfo(Object key, Object buildingInfo) {
        try {
            // Only ChunkCoord keys reach the shared, persisted cache. Other keys go to the local
            // map, even ones that convertToChunkCoord could convert.
            if (key instanceof ChunkCoord) {
                CacheManager.getBuildingInfoCache().putAndPersist((ChunkCoord) key, buildingInfo);
            } else {
                buildingInfoLocal.put(key, buildingInfo);
            }
        } catch (Throwable ignored) {}
    }

    public static void cacheHeightData(String key, Object heightData) {
        try {
            try {
                // The first two integers in the key are taken as world x and z
                String s = key != null ? key : "";
                Matcher m = Pattern.compile("-?\\d+").matcher(s);
                List<Integer> nums = new ArrayList<>();
                while (m.find()) {
                    // A digit run too long for an int is skipped, so a later number can become x
                    // or z.
                    try { nums.add(Integer.parseInt(m.group())); } catch (Exception ignore) {}
                }
                // E.g. key "100_-40_h" is stored under packWorldKey("overworld", 100, -40)
                // whatever the real dimension; a key with fewer than two integers is stored as is
                // in heightLocal.
                if (nums.size() >= 2) {
                    int wx = nums.get(0);
                    int wz = nums.get(1);
                    long packed = ChunkCoord.packWorldKey("overworld", wx, wz);
                    CacheManager.getHeightCache().put(packed, heightData);
                } else {
                    heightLocal.put(key, heightData);
                }
            } catch (Throwable ex) {
                // Any failure in the shared path falls back to the local map. A null key fails
                // there as well and is dropped by the outer catch, so nothing is stored.
                heightLocal.put(key, heightData);
            }
        } catch (Throwable ignored) {}
    }

    private static ChunkCoord convertToChunkCoord(Object coordObj) {
        try {
            if (coordObj == null) return null;
            if (coordObj instanceof ChunkCoord) return (ChunkCoord) coordObj;

            // A coordinate that names its own dimension keeps it, so chunks of different
            // dimensions get different keys.
            String dim = ChunkCoord.dimensionOf(coordObj);
            try {
                // Tries getter methods first, then declared fields.
                Method mx = coordObj.getClass().getMethod("getChunkX");
                Method mz = coordObj.getClass().getMethod("getChunkZ");
                // A getter that returns something other than a Number throws ClassCastException
                // rather than NoSuchMethodException. That skips the field and string fallbacks and
                // yields null through the outer catch.
                int cx = ((Number) mx.invoke(coordObj)).intValue();
                int cz = ((Number) mz.invoke(coordObj)).intValue();
                return ChunkCoord.of(dim, cx, cz);
            } catch (NoSuchMethodException ns) {
                try {
                    // getDeclaredField finds only fields declared on the object's own class, not
                    // inherited ones, and setAccessible lets private fields be read.
                    Field fx = coordObj.getClass().getDeclaredField("chunkX");
                    Field fz = coordObj.getClass().getDeclaredField("chunkZ");
                    fx.setAccessible(true);
                    fz.setAccessible(true);
                    int cx = fx.getInt(coordObj);
                    int cz = fz.getInt(coordObj);
                    return ChunkCoord.of(dim, cx, cz);
                } catch (Throwable ignored) {
                    String keyStr = coordObj.toString();
                    // A toString containing "ChunkCoord" gives the chunk it names, such as
                    // "ChunkCoord[dimension=..., chunkX=3, chunkZ=-2]"; one that names none gives
                    // no key.
                    Matcher named = Pattern.compile("chunkX=(-?\\d+), chunkZ=(-?\\d+)").matcher(keyStr);
                    if (keyStr.contains("ChunkCoord") && named.find()) return ChunkCoord.of(dim, Integer.parseInt(named.group(1)), Integer.parseInt(named.group(2)));
                }
            }
            return null;
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("Failed to convert ChunkCoord-like object: " + t.getMessage());
            return null;
        }
    }

    private static PrecomputedData computeBuildingData(ChunkCoord coord, Object provider) {
        // The worker part runs once, on the calling thread, before any server check.
        WorkerResult wr = computeWorkerSafe(coord);
        MinecraftServer server = null;
        // If no server is returned, the result is finalized directly on this thread.
        try { server = LCLogger.getServerOrWait(250L); } catch (Throwable ignored) { server = null; }
        if (server != null) {
            String tname = Thread.currentThread().getName();
            // The main thread is judged by name: a thread whose name contains "server" or "main",
            // ignoring case, finalizes inline and schedules nothing.
            boolean onMain = tname != null && (tname.toLowerCase().contains("server") || tname.toLowerCase().contains("main"));
            if (onMain) return finalizeWorkerResult(wr, provider);
            try {
                // Off the main thread, a finalization is queued on the server and writes its own
                // result to the spill store, while the caller also gets a result finalized here.
                // finalizeWorkerResult depends only on wr, so both copies hold the same values.
                ServerRescheduler.runOnServer(() -> {
                    try {
                        PrecomputedData pd = finalizeWorkerResult(wr, provider);
                        try {
                            // Rebuilds the key from the worker result, so the entry lands under
                            // the same dimension and chunk that were computed.
                            ChunkCoord cc = ChunkCoord.of(wr.world, wr.chunkX, wr.chunkZ);
                            PrecomputedDataSpillStore.put(cc, pd);
                        } catch (Throwable ignored) {}
                    } catch (Throwable t1) {
                        RateLimitedLogger.warn("finalize-worker", "Finalization on main thread failed: " + t1.getMessage());
                    }
                });
            } catch (Throwable t) {
                RateLimitedLogger.warn("finalize-schedule-ex", "Failed to schedule main-thread finalization: " + t.getMessage());
            }
            return finalizeWorkerResult(wr, provider);
        }
        return finalizeWorkerResult(wr, provider);
    }

    /**
     * Its fields are final, and the task queued on the server reads them again.
     */
    private static final class WorkerResult {
        public final int heavyWorkResult;
        public final int chunkX;
        public final int chunkZ;
        public final String world;
        WorkerResult(int heavyWorkResult, String world, int chunkX, int chunkZ) {
            this.heavyWorkResult = heavyWorkResult;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }
    }

    private static WorkerResult computeWorkerSafe(ChunkCoord coord) {
        int heavy = 0;
        // A null coord is treated as chunk (0, 0) in the overworld.
        int cx = coord != null ? coord.chunkX() : 0;
        int cz = coord != null ? coord.chunkZ() : 0;
        String world = coord != null ? coord.dimension() : "overworld";
        // For chunk (0, 0) the sum is 142 full cycles of 0..6 (2982) plus 0..5 (15), giving 2997.
        // Java's % keeps the dividend's sign, so a negative cx + cz makes the early terms
        // negative.
        for (int i = 0; i < 1000; i++) heavy += (i + cx + cz) % 7;
        return new WorkerResult(heavy, world, cx, cz);
    }

    private static PrecomputedData finalizeWorkerResult(WorkerResult wr, Object provider) {
        String style = wr.world != null ? wr.world : "default";
        // Continuing chunk (0, 0): avg = 2997 % 256 = 181 and the first BuildingData value is 2997
        // % 10 = 7. Math.abs keeps both non-negative.
        int avg = Math.abs((wr.heavyWorkResult + wr.chunkX + wr.chunkZ) % 256);
        PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(Math.abs(wr.heavyWorkResult % 10), false, style, new PrecomputedData.HeightData(0, 256, avg));
        PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64);
        PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();
        return new PrecomputedData(noiseData, buildingData, cacheData);
    }

    /**
     * If one clear throws, the clears after it are skipped.
     */
    public static void clearCaches() {
        try {
            CacheManager.getBuildingInfoCache().clear();
            CacheManager.getHeightCache().clear();
            buildingInfoLocal.clear();
            heightLocal.clear();
        } catch (Throwable ignored) {}
    }

    /**
     * Walks up from the object's class through every superclass and matches by name, which needs
     * no compile-time reference to those types. Only interfaces declared directly on each class
     * are checked, not the interfaces they extend.
     */
    private static boolean isLostCitiesBuildingInfo(Object obj) {
        if (obj == null) return false;
        Class<?> cls = obj.getClass();
        while (cls != null) {
            String name = cls.getName();
            if ("mcjty.lostcities.worldgen.lost.BuildingInfo".equals(name)) {
                return true;
            }
            for (Class<?> iface : cls.getInterfaces()) {
                if ("mcjty.lostcities.api.ILostChunkInfo".equals(iface.getName())) {
                    return true;
                }
            }
            cls = cls.getSuperclass();
        }
        return false;
    }
}
