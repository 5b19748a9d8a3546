package org.galderen.lc2h.async.noise;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimizes MultiChunk operations for LostCities
 * Precomputes building placements in background threads
 */
public class MultiChunkOptimizer {
    private static final ConcurrentHashMap<Object, Object> multiChunkCache = new ConcurrentHashMap<>();
    private static final int MAX_MULTI_CHUNK_CACHE = 1000;
    private static final double[][] EMPTY_NOISE_2D = new double[0][0];
    
    /**
     * Mixin hook. A cache hit sets the return value, so the caller gets the cached object. On a
     * miss nothing is set and the original method runs while nearby chunks are precomputed in the
     * background. It does nothing while the thread pool is disabled.
     */
    public static void handleGetOrCreate(Object provider, Object coord, CallbackInfoReturnable<Object> cir) {
        if (!ThreadPoolManager.isEnabled()) {
            return;
        }
        
        try {
            // Return a cached multi-chunk for this coord if present
            Object cached = multiChunkCache.get(coord);
            if (cached != null) {
                cir.setReturnValue(cached);
                return;
            }
            
            // If not cached, start background precomputation of surrounding multi-chunks
            // Extract ChunkCoord from the coord Object if possible
            ChunkCoord chunkCoord = convertToChunkCoord(coord);
            if (chunkCoord != null) {
                // The computed multi-chunk goes into multiChunkCache. The PrecomputedData returned
                // here is only a minimal value (empty noise arrays, surface 64) for the callback's
                // return type.
                AsyncManager.precomputeSurrounding(chunkCoord, c -> {
                    // Precompute multi-chunk data for this location
                    precomputeMultiBuildingData(c, provider);
                    // Return a PrecomputedData object - create a minimal instance
                    return new PrecomputedData(
                        new PrecomputedData.NoiseData(EMPTY_NOISE_2D, EMPTY_NOISE_2D, 64),
                        new PrecomputedData.BuildingData(0, false, "", new PrecomputedData.HeightData(0, 256, 64)),
                        new PrecomputedData.CacheData()
                    );
                });
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; with no return value set, the original method
            // still runs.
            LCLogger.warn("Failed to optimize MultiChunk.getOrCreate: " + e.getMessage());
        }
    }
    
    public static void precomputeMultiBuildings(Object multiChunk, Object provider) {
        if (!ThreadPoolManager.isEnabled()) {
            return;
        }
        
        try {
            // Pre-compute building positions in background
            ThreadPoolManager.submitBuilding(() -> {
                computeMultiBuildingPlacements(multiChunk, provider);
                return null;
            });
        } catch (Exception e) {
            LCLogger.warn("Failed to precompute multi-buildings: " + e.getMessage());
        }
    }
    
    private static void precomputeMultiBuildingData(ChunkCoord coord, Object provider) {
        // Precompute data for multi-chunk buildings at this location
        try {
            Object result = computeMultiChunk(coord, provider);
            // At capacity the result is dropped rather than evicting, unlike cacheMultiChunk.
            if (result != null && multiChunkCache.size() < MAX_MULTI_CHUNK_CACHE) {
                multiChunkCache.put(coord, result);
            }
        } catch (Exception e) {
            LCLogger.warn("Failed to precompute multi-building data for " + coord + ": " + e.getMessage());
        }
    }
    
    private static void computeMultiBuildingPlacements(Object multiChunk, Object provider) {
        // Pre-compute building placements in background
        try {
            // This runs in background threads to avoid blocking main worldgen
            int attempts = 0;
            // Always exactly ten attempts, numbered 0 through 9.
            while (attempts < 10) {
                placeBuildingAttempt(multiChunk, provider, attempts);
                attempts++;
            }
            
        } catch (Exception e) {
            LCLogger.warn("Failed to compute multi-building placements: " + e.getMessage());
        }
    }
    
    private static void placeBuildingAttempt(Object multiChunk, Object provider, int attempt) {
        // Placeholder: only simulates the processing time
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    private static Object computeMultiChunk(ChunkCoord coord, Object provider) {
        return new Object(); // Placeholder multi-chunk data
    }
    
    /**
     * Order: getChunkX/getChunkZ methods, then chunkX/chunkZ fields. An object with neither maps
     * to chunk (0,0), not null. Null is returned only when a getter exists but fails, or when
     * coord itself is null (getClass throws).
     */
    private static ChunkCoord convertToChunkCoord(Object coord) {
        try {
            // Try direct API first
            try {
                int cx = ((Number) coord.getClass().getMethod("getChunkX").invoke(coord)).intValue();
                int cz = ((Number) coord.getClass().getMethod("getChunkZ").invoke(coord)).intValue();
                // Keys keep the coordinate's own dimension, "overworld" when it names none.
                return ChunkCoord.of(ChunkCoord.dimensionOf(coord), cx, cz);
            } catch (NoSuchMethodException ignore) {
                // Fall back to field reflection for chunkX/chunkZ
                try {
                    Field fx = coord.getClass().getDeclaredField("chunkX");
                    fx.setAccessible(true);
                    Field fz = coord.getClass().getDeclaredField("chunkZ");
                    fz.setAccessible(true);
                    int cx = ((Number) fx.get(coord)).intValue();
                    int cz = ((Number) fz.get(coord)).intValue();
                    return ChunkCoord.of(ChunkCoord.dimensionOf(coord), cx, cz);
                } catch (Exception e2) {
                    // As a last resort, use the origin chunk
                    return ChunkCoord.of("overworld", 0, 0);
                }
            }
        } catch (Exception e) {
            return null; // Failed to extract coordinates
        }
    }
    
    public static void cacheMultiChunk(Object key, Object multiChunk) {
        if (multiChunkCache.size() < MAX_MULTI_CHUNK_CACHE) {
            multiChunkCache.put(key, multiChunk);
        } else {
            // Bounded cache: remove one arbitrary entry before inserting
            try {
                // At capacity one entry is swapped out. ConcurrentHashMap iteration order is
                // unspecified, so which key goes is arbitrary.
                Iterator<Object> it = multiChunkCache.keySet().iterator();
                if (it.hasNext()) {
                    Object removeKey = it.next();
                    multiChunkCache.remove(removeKey);
                }
                multiChunkCache.put(key, multiChunk);
            } catch (Throwable ignored) {}
        }
    }
    
    public static void clearCache() {
        multiChunkCache.clear();
    }

    /**
     * Evict cached ChunkCoord entries outside a square radius around the given center.
     */
    public static void evictAroundChunk(ChunkCoord center, int radius) {
        // A null center is a no-op.
        if (center == null) return;
        try {
            // Square distance check. Center (10,10) with radius 2 keeps (12,8) and removes
            // (13,10). Entries whose key is not a ChunkCoord are always kept.
            multiChunkCache.entrySet().removeIf(entry -> {
                Object k = entry.getKey();
                if (k instanceof ChunkCoord cc) {
                    int dx = Math.abs(cc.chunkX() - center.chunkX());
                    int dz = Math.abs(cc.chunkZ() - center.chunkZ());
                    return dx > radius || dz > radius;
                }
                return false;
            });
        } catch (Throwable ignored) {}
    }
}
