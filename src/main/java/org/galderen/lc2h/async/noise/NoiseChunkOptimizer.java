/*
 * Answers NoiseChunk preliminary-surface lookups and prefetches a 16x16 noise grid per chunk,
 * taking it from AsyncManager's precomputed data or computing it by reflective sampling.
 * handlePreliminarySurfaceLevel and precomputeNoiseData both pass through isSafeToUse and derive a
 * ChunkCoord. They then compute synchronously, go through the async helper with a fallback, or
 * compute directly, depending on LostCities' OPTIMIZED_HEIGHTMAP setting and whether the thread
 * pool is enabled. computeNoiseData either builds a constant grid or samples all 256 cells and
 * stores the result in PrecomputedDataSpillStore. Static volatile flags hold the one-time
 * OPTIMIZED_HEIGHTMAP detection, and a thread-local flag makes handlePreliminarySurfaceLevel
 * return at once while this thread is sampling.
 */
package org.galderen.lc2h.async.noise;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;

import org.galderen.lc2h.async.terrain.PlannerAnalyzerAsyncUtil;
import org.galderen.lc2h.async.terrain.TerrainFeatureOptimizer;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optimizes NoiseChunk operations using precomputed data
 */
public class NoiseChunkOptimizer {
    
    /**
     * Counts warnings issued by rateLimitedNoiseWarn; once it reaches NOISE_WARN_LIMIT, later
     * messages go only to the debug log.
     */
    private static int noiseWarnCount = 0;
    private static final int NOISE_WARN_LIMIT = 8;
    /**
     * Detection state: checked is set once the setting is resolved, enabled holds the resolved
     * value, and deferred marks that LostCities is present but its Config has not been read yet.
     */
    private static volatile boolean optimizedHeightmapChecked = false;
    private static volatile boolean optimizedHeightmapEnabled = false;
    private static volatile boolean optimizedHeightmapDeferred = false;
    /**
     * Guards the one-time mode message in isSafeToUse, which is only printed when
     * OPTIMIZED_HEIGHTMAP resolved to true.
     */
    private static volatile boolean loggedOptDisable = false; // log once when we know
    private static volatile boolean dhCompatibilityLogged = false;
    private static volatile boolean optimizedHeightmapSerializeLogged = false;
    
    /**
     * True only while computeNoiseData is sampling on this thread; the previous value is saved and
     * restored, so a nested computation leaves the outer flag intact.
     */
    private static final ThreadLocal<Boolean> INTERNAL_PRELIM_CALL = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Read once at class load from the system property and false unless the property parses as
     * true.
     */
    private static final boolean ALLOW_OPTIMIZED_FALLBACK = Boolean.parseBoolean(
        System.getProperty("lc2h.allowOptimizedHeightmapFallback", "false"));

    /**
     * Full interception means OPTIMIZED_HEIGHTMAP is on and fallback is not allowed; in this mode
     * work runs synchronously and sampling is serialized per noise chunk. With fallback allowed,
     * computeNoiseData returns the constant grid instead.
     */
    private static boolean useFullOptimizedInterception() {
        return optimizedHeightmapEnabled && !ALLOW_OPTIMIZED_FALLBACK;
    }

    /**
     * Recognition rests only on the thread name: a "DH-" prefix or "DistantHorizons" anywhere in
     * it.
     */
    private static boolean isDistantHorizonsThread() {
        String tn = Thread.currentThread().getName();
        return tn.startsWith("DH-") || tn.contains("DistantHorizons");
    }

    private static boolean isInternalPrelimCall() {
        return Boolean.TRUE.equals(INTERNAL_PRELIM_CALL.get());
    }

    /**
     * Returns false only when the pool is disabled or AsyncManager is not initialized. A Distant
     * Horizons thread just triggers a one-time log line and still gets true, and detection runs
     * lazily before returning.
     */
    private static boolean isSafeToUse() {
        if (!ThreadPoolManager.isEnabled()) return false;
        if (!AsyncManager.isInitialized()) return false;
        if (isDistantHorizonsThread()) {
            if (!dhCompatibilityLogged) {
                dhCompatibilityLogged = true;
                LCLogger.info("LC2H: Detected Distant Horizons threads. Switching to DH compatibility mode (no surrounding prefetch, lightweight noise sampling).");
            }
        }
            // On the first call detection either resolves the flag or defers it; when it defers,
            // checked stays false, so the next condition reads Config within this same call.
            // Because of the early returns above, that read only happens once the thread pool is
            // enabled.
            if (!optimizedHeightmapChecked) {
                detectOptimizedHeightmapFlag();
            }
            // If deferred read requested, attempt it now (may be scheduled/called after threading enabled)
            if (optimizedHeightmapDeferred && !optimizedHeightmapChecked) {
                tryReadDeferredOptimizedHeightmap();
            }
        // Log once which OPTIMIZED_HEIGHTMAP mode is in use.
        if (optimizedHeightmapEnabled && !loggedOptDisable) {
            loggedOptDisable = true;
            // Which message is logged depends on the fallback property, which decides whether
            // computeNoiseData samples per cell or returns constant values.
            if (ALLOW_OPTIMIZED_FALLBACK) {
                LCLogger.info("LC2H: OPTIMIZED_HEIGHTMAP detected. Using compatibility mode (no reflective per-cell sampling, no interception).");
            } else {
                LCLogger.info("LC2H: OPTIMIZED_HEIGHTMAP detected. LC2H will still intercept to preserve behavior; set -Dlc2h.allowOptimizedHeightmapFallback=true to use compatibility fallback.");
            }
        }
        return true;
    }

    /**
     * Finds LostCities through the Config class file as a resource, so that class is not loaded.
     * It ends in one of three states: absent means disabled, the lc2h.detectOptimizedHeightmap
     * property sets the value directly, otherwise the read is deferred. The finally block marks
     * the check done unless it was deferred.
     */
    private static void detectOptimizedHeightmapFlag() {
        try {
            // Check whether LostCities is present without initializing its Config class
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The context class loader can be null on some threads, so this class's own loader is
            // used instead.
            if (cl == null) cl = NoiseChunkOptimizer.class.getClassLoader();
            URL url = cl.getResource("mcjty/lostcities/setup/Config.class");
            if (url == null) {
                // LostCities isn't on classpath
                optimizedHeightmapEnabled = false;
                optimizedHeightmapChecked = true;
                return;
            }

            // If a system property override exists, honor it immediately without initializing LostCities
            String prop = System.getProperty("lc2h.detectOptimizedHeightmap");
            // Boolean.parseBoolean is case-insensitive and maps any value other than "true" to
            // false, so a malformed override disables the setting.
            if (prop != null) {
                optimizedHeightmapEnabled = Boolean.parseBoolean(prop);
                optimizedHeightmapChecked = true;
                return;
            }

            // Otherwise defer reading the actual value until threading is enabled
            optimizedHeightmapEnabled = false;
            optimizedHeightmapDeferred = true;
            LCLogger.info("LC2H: LostCities detected on classpath; deferring OPTIMIZED_HEIGHTMAP read to avoid initializing their Config class during startup. Will re-check once threading is available.");
        } catch (Throwable t) {
            optimizedHeightmapEnabled = false;
            optimizedHeightmapChecked = true;
            return;
        } finally {
            // Do not mark checked yet if we deferred; tryReadDeferredOptimizedHeightmap will mark it later
            if (!optimizedHeightmapDeferred) optimizedHeightmapChecked = true;
        }
    }

    /**
     * Class.forName initializes Config here, which detection avoided. The field value's get()
     * result is used if it is a Boolean, otherwise getAsBoolean() is tried when get is absent; any
     * other outcome leaves enabled at false. The finally block clears deferred and sets checked,
     * so later isSafeToUse calls skip this read.
     */
    private static void tryReadDeferredOptimizedHeightmap() {
        try {
            // Reflectively read the Config.OPTIMIZED_HEIGHTMAP field now that it's likely safe to initialize
            Class<?> cfg = Class.forName("mcjty.lostcities.setup.Config");
            Field f = cfg.getField("OPTIMIZED_HEIGHTMAP");
            Object val = f.get(null);
            if (val != null) {
                try {
                    // getMethod finds only public methods, so a non-public accessor throws
                    // NoSuchMethodException and leads to the getAsBoolean attempt.
                    Method m = val.getClass().getMethod("get");
                    Object res = m.invoke(val);
                    if (res instanceof Boolean) {
                        optimizedHeightmapEnabled = (Boolean) res;
                    }
                } catch (NoSuchMethodException nsme) {
                    // try Boolean-specific accessor
                    try {
                        Method mb = val.getClass().getMethod("getAsBoolean");
                        Object r = mb.invoke(val);
                        if (r instanceof Boolean) optimizedHeightmapEnabled = (Boolean) r;
                    } catch (Throwable ignored2) {}
                }
            }
            LCLogger.info("LC2H: Read OPTIMIZED_HEIGHTMAP=" + optimizedHeightmapEnabled + " from LostCities Config.");
        } catch (Throwable t) {
            LCLogger.debug("LC2H: Failed to read LostCities OPTIMIZED_HEIGHTMAP during deferred check: " + t.getMessage());
            optimizedHeightmapEnabled = false;
        } finally {
            optimizedHeightmapChecked = true;
            optimizedHeightmapDeferred = false;
        }
    }

    // Cache a MethodHandle for preliminarySurfaceLevel for faster repeated reflective calls
    private static volatile MethodHandle prelimSurfaceHandle = null;
    /**
     * Resolved from the first noise chunk seen and then reused for every later chunk.
     */
    private static volatile Field interpolatingField = null;

    /**
     * On failure the handle stays null, so every later call retries the lookup and
     * samplePreliminarySurface looks up the Method once per cell.
     */
    private static void ensurePrelimHandle(Object noiseChunk) {
        if (prelimSurfaceHandle != null) return;
        try {
            Class<?> cls = noiseChunk.getClass();
            Method m = cls.getDeclaredMethod("preliminarySurfaceLevel", int.class, int.class);
            m.setAccessible(true);
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            prelimSurfaceHandle = lookup.unreflect(m);
        } catch (Throwable t) {
            // Leave handle null; we'll fall back to runtime reflection
            prelimSurfaceHandle = null;
        }
    }

    /**
     * A null chunk counts as not interpolating, but a field that can't be read counts as
     * interpolating. In full interception mode such a call is therefore still intercepted instead
     * of being left to vanilla.
     */
    private static boolean isInterpolating(Object noiseChunk) {
        if (noiseChunk == null) return false;
        try {
            Field f = interpolatingField;
            if (f == null) {
                f = noiseChunk.getClass().getDeclaredField("interpolating");
                f.setAccessible(true);
                interpolatingField = f;
            }
            return f.getBoolean(noiseChunk);
        } catch (Throwable t) {
            // If the interpolation state cannot be read, assume interpolating
            return true;
        }
    }

    // Thread-local flat array for surface height sampling (16x16)
    private static final ThreadLocal<double[]> TLS_FLAT_NOISE = ThreadLocal.withInitial(() -> new double[16 * 16]);

    /**
     * Row-major copy: flat[x*16+z] becomes out[x][z]. A new array is built on each call, so the
     * returned grid does not share storage with the reused thread-local buffer.
     */
    private static double[][] flatTo2D(double[] flat) {
        double[][] out = new double[16][16];
        for (int x = 0; x < 16; x++) {
            System.arraycopy(flat, x * 16, out[x], 0, 16);
        }
        return out;
    }

    /**
     * A return value is set only when data and its noiseData are non-null; otherwise, or when an
     * exception is caught and logged, the original method runs unchanged.
     */
    public static void handlePreliminarySurfaceLevel(Object noiseChunk, int pX, int pZ, CallbackInfoReturnable<Integer> cir) {
        if (isInternalPrelimCall()) return;
        if (!isSafeToUse()) return;
        // In full interception mode only calls made while the chunk is interpolating are answered
        // from here.
        if (useFullOptimizedInterception() && !isInterpolating(noiseChunk)) return; // leave non-interpolating calls to vanilla
        try {
            // The chunk comes from the queried block position, not the noise chunk's origin: pX=-1
            // gives chunk -1 and pX=31 gives chunk 1, and only the dimension is taken from the
            // noise chunk.
            ChunkCoord coord = extractChunkCoord(noiseChunk, pX, pZ);
            PrecomputedData data;

            if (useFullOptimizedInterception()) {
                long start = System.nanoTime();
                data = computeNoiseData(noiseChunk, coord);
                if (LCLogger.isDebugEnabled()) {
                    double ms = (System.nanoTime() - start) / 1_000_000.0;
                    LCLogger.debug("LC2H: Synchronous optimized sample for " + coord + " took " + String.format("%.3f", ms) + " ms");
                }
            } else if (ThreadPoolManager.isEnabled()) {
                // The primary and fallback suppliers are the same AsyncManager lookup, so the
                // result does not depend on which one the helper runs.
                data = PlannerAnalyzerAsyncUtil.runAsyncWithFallback(
                    () -> AsyncManager.getPrecomputedOrCompute(coord, c -> computeNoiseData(noiseChunk, c)),
                    () -> AsyncManager.getPrecomputedOrCompute(coord, c -> computeNoiseData(noiseChunk, c))
                );
            } else {
                data = computeNoiseData(noiseChunk, coord);
            }
            
            if (data != null && data.noiseData != null) {
                cir.setReturnValue(data.noiseData.preliminarySurface);
            }
        } catch (Exception e) {
            rateLimitedNoiseWarn("Failed to use precomputed noise data: " + e.getMessage());
        }
    }
    
    /**
     * The coordinate comes from the noise chunk's own origin fields. Distant Horizons threads
     * fetch only that chunk, while other threads request the surrounding area. In full
     * interception mode the result is not returned and is kept only through the spill store.
     */
    public static void precomputeNoiseData(Object noiseChunk) {
        if (!isSafeToUse()) return;
        try {
            ChunkCoord coord = extractChunkCoordFromNoiseChunk(noiseChunk);
            boolean dh = isDistantHorizonsThread();

            if (useFullOptimizedInterception()) {
                long start = System.nanoTime();
                PrecomputedData data = computeNoiseData(noiseChunk, coord);
                if (LCLogger.isDebugEnabled()) {
                    double ms = (System.nanoTime() - start) / 1_000_000.0;
                    LCLogger.debug("LC2H: Prefetched optimized chunk synchronously " + coord + " in " + String.format("%.3f", ms) + " ms" + (data == null ? " (null)" : ""));
                }
            } else if (ThreadPoolManager.isEnabled()) {
                if (dh) {
                    PlannerAnalyzerAsyncUtil.runAsyncWithFallback(() -> {
                        AsyncManager.getPrecomputedOrCompute(coord, c -> computeNoiseData(noiseChunk, c));
                        return null;
                    }, () -> {
                        AsyncManager.getPrecomputedOrCompute(coord, c -> computeNoiseData(noiseChunk, c));
                        return null;
                    });
                } else {
                    PlannerAnalyzerAsyncUtil.runAsyncWithFallback(() -> {
                        AsyncManager.precomputeSurrounding(coord, c -> computeNoiseData(noiseChunk, c));
                        return null;
                    }, () -> {
                        AsyncManager.precomputeSurrounding(coord, c -> computeNoiseData(noiseChunk, c));
                        return null;
                    });
                }
            } else {
                computeNoiseData(noiseChunk, coord);
            }
        } catch (Exception e) {
            rateLimitedNoiseWarn("Failed to precompute noise data: " + e.getMessage());
        }
    }
    
    private static ChunkCoord extractChunkCoord(Object noiseChunk, int pX, int pZ) {
        ChunkCoord base = extractChunkCoordFromNoiseChunk(noiseChunk);
        // When no base coordinate is available, "minecraft:overworld" is used, the same default
        // the origin extractor uses.
        String dim = base != null ? base.dimension() : "minecraft:overworld";
        int chunkX = Math.floorDiv(pX, 16);
        int chunkZ = Math.floorDiv(pZ, 16);
        return ChunkCoord.of(dim, chunkX, chunkZ);
    }
    
    /**
     * A null chunk maps to overworld chunk (0,0) before any region lookup happens.
     */
    private static ChunkCoord extractChunkCoordFromNoiseChunk(Object noiseChunk) {
        if (noiseChunk == null) return ChunkCoord.of("minecraft:overworld", 0, 0);
        // A noise chunk knows no dimension; the region Lost Cities is generating on this thread
        // gives it, else the overworld.
        WorldGenRegion region = TerrainFeatureOptimizer.getGeneratingRegion();
        String dim = region != null ? CityChunkSpawnProtector.normalizeDimensionIdPublic(region) : "minecraft:overworld";
        try {
            Class<?> cls = noiseChunk.getClass();
            Field fx = cls.getDeclaredField("firstNoiseX");
            Field fz = cls.getDeclaredField("firstNoiseZ");
            fx.setAccessible(true);
            fz.setAccessible(true);
            int firstNoiseX = fx.getInt(noiseChunk);
            int firstNoiseZ = fz.getInt(noiseChunk);
            // The value QuartPos.m_175402_ returns for each firstNoise field is floor-divided by
            // 16, so negative positions round toward negative infinity: -1 gives chunk -1, not 0.
            int blockX = QuartPos.m_175402_(firstNoiseX);
            int blockZ = QuartPos.m_175402_(firstNoiseZ);
            int chunkX = Math.floorDiv(blockX, 16);
            int chunkZ = Math.floorDiv(blockZ, 16);
            return ChunkCoord.of(dim, chunkX, chunkZ);
        } catch (Throwable t) {
            // Any reflection failure maps to chunk (0,0) of that dimension.
            return ChunkCoord.of(dim, 0, 0);
        }
    }
    
    /**
     * Two paths: a constant grid for Distant Horizons threads or fallback mode, and per-cell
     * sampling otherwise. Any exception that escapes is logged as an error and rethrown wrapped in
     * a RuntimeException, which the public callers catch.
     */
    private static PrecomputedData computeNoiseData(Object noiseChunk, ChunkCoord coord) {
        try {
            // If we're running on a Distant Horizons thread or optimized heightmap fallback is allowed,
            // return a very lightweight fixed-value noise grid instead of reflective per-cell sampling.
            if (isDistantHorizonsThread() || (optimizedHeightmapEnabled && ALLOW_OPTIMIZED_FALLBACK)) {
                // Provide constant noise values for the 16x16 slice — very cheap and safe.
                int prelim = 64; // sensible sea-level baseline
                // Every cell is set to 64 and each aquifer value becomes 64*0.8=51.2. This result
                // is not written to the spill store, so it is rebuilt on every call.
                double[] flat = TLS_FLAT_NOISE.get();
                for (int i = 0; i < flat.length; i++) flat[i] = prelim;
                double[][] densityValues = flatTo2D(flat);
                double[][] aquiferData = new double[16][16];
                // Build aquifer noise cheaply from the density values
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) aquiferData[x][z] = densityValues[x][z] * 0.8;
                }
                PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(densityValues, aquiferData, prelim);
                PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(0, false, "default", new PrecomputedData.HeightData(0, 256, prelim));
                PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();
                return new PrecomputedData(noiseData, buildingData, cacheData);
            }

            // Non-DH path: perform reflective per-cell sampling with TLS reuse.
            // Try to reuse previously spilled data for this coord.
            PrecomputedData spilled = PrecomputedDataSpillStore.get(coord);
            // A stored result skips sampling entirely, so once a coordinate has been computed, its
            // values do not change for as long as the store holds them.
            if (spilled != null) return spilled;

            // Use TLS buffer to avoid allocations across repeated calls
            double[] flat = TLS_FLAT_NOISE.get();
            // reset values to zero-filled (don't reallocate)
            for (int i = 0; i < flat.length; i++) flat[i] = 0;

            // Sample preliminary surface heights
            int preliminarySurface = 64;
            // The flag is raised before sampling so that handlePreliminarySurfaceLevel returns at
            // once on this thread while the noise chunk is queried.
            boolean prevInternal = INTERNAL_PRELIM_CALL.get();
            INTERNAL_PRELIM_CALL.set(Boolean.TRUE);
            try {
                if (useFullOptimizedInterception()) {
                    if (!optimizedHeightmapSerializeLogged) {
                        optimizedHeightmapSerializeLogged = true;
                        LCLogger.info("LC2H: Serializing NoiseChunkOpt sampling while OPTIMIZED_HEIGHTMAP is enabled to prevent LostCities concurrency stalls.");
                    }
                    // Locks on the noise chunk object itself, so in full interception mode only
                    // one thread samples a given noise chunk at a time.
                    synchronized (noiseChunk) {
                        preliminarySurface = samplePreliminarySurface(noiseChunk, coord, flat, preliminarySurface);
                    }
                } else {
                    preliminarySurface = samplePreliminarySurface(noiseChunk, coord, flat, preliminarySurface);
                }

                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("Successfully computed real noise data for chunk: " + coord);
                }
            } catch (Exception e) {
                // When sampling fails, preliminarySurface stays 64 because the assignment never
                // completes. Each cell is then overwritten with a synthetic value: chunk (0,0),
                // x=0 gives sin(0)*cos(0)*10+64=64, and x=10 gives sin(0.5)*10+64≈68.79.
                rateLimitedNoiseWarn("Couldn't access noise methods via reflection, using fallback values: " + e.getMessage());
                // Fallback to synthetic values
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        double noise = Math.sin(coord.chunkX() * 0.1 + x * 0.05) *
                                Math.cos(coord.chunkZ() * 0.1 + z * 0.05) * 10.0 + 64.0;
                        flat[x * 16 + z] = noise;
                    }
                }
            } finally {
                // Restored in finally, so a failure during sampling doesn't leave interception
                // disabled on this thread.
                INTERNAL_PRELIM_CALL.set(prevInternal);
            }

            double[][] densityValues = flatTo2D(flat);
            // Create aquifer noise data (similar approach)
            double[][] aquiferData = new double[16][16];
            // Aquifer values are density scaled by 0.8, for example 64 becomes 51.2 and 68.79
            // becomes about 55.03.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    aquiferData[x][z] = densityValues[x][z] * 0.8;
                }
            }
            PrecomputedData.NoiseData noiseData = new PrecomputedData.NoiseData(
                densityValues, aquiferData, preliminarySurface);
            PrecomputedData.BuildingData buildingData = new PrecomputedData.BuildingData(0, false, "default",
                new PrecomputedData.HeightData(0, 256, preliminarySurface));
            PrecomputedData.CacheData cacheData = new PrecomputedData.CacheData();
            PrecomputedData result = new PrecomputedData(noiseData, buildingData, cacheData);
            // Both sampled results and synthetic fallback results are stored, so a coordinate
            // whose sampling failed keeps its synthetic values on later calls.
            PrecomputedDataSpillStore.put(coord, result);
            return result;
        } catch (Exception e) {
            LCLogger.error("Failed to compute noise data for chunk " + coord + ": " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * World coordinates are chunk*16+cell; chunk -2, cell 3 gives -29. A cell whose call returns a
     * non-Integer keeps 0 in flat; a call that fails fails the whole sample, so the caller uses its
     * fallback values. The return value is the last sampled cell (normally x=15, z=15), or
     * defaultSurface if none gave a value.
     */
    private static int samplePreliminarySurface(Object noiseChunk, ChunkCoord coord, double[] flat, int defaultSurface) {
        int preliminarySurface = defaultSurface;
        try {
            // Ensure cached MethodHandle (preferred) or fallback to Method reflection
            ensurePrelimHandle(noiseChunk);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int worldX = coord.chunkX() * 16 + x;
                    int worldZ = coord.chunkZ() * 16 + z;
                    Object result;
                    if (prelimSurfaceHandle != null) {
                        result = prelimSurfaceHandle.invoke(noiseChunk, worldX, worldZ);
                    } else {
                        // Without a cached handle, each of the 256 cells repeats the reflective
                        // lookup and the setAccessible call.
                        Method surfaceMethod = noiseChunk.getClass().getDeclaredMethod("preliminarySurfaceLevel", int.class, int.class);
                        surfaceMethod.setAccessible(true);
                        result = surfaceMethod.invoke(noiseChunk, worldX, worldZ);
                    }
                    if (result instanceof Integer) {
                        preliminarySurface = (Integer) result;
                        flat[x * 16 + z] = preliminarySurface;
                    }
                }
            }
            return preliminarySurface;
        } catch (Throwable t) {
            // If we fail anywhere, rethrow so the caller uses fallback values
            throw new RuntimeException(t);
        }
    }

    /**
     * The eighth warning carries the suppression suffix, and every message after it is logged only
     * when debug is enabled.
     */
    private static void rateLimitedNoiseWarn(String msg) {
        if (noiseWarnCount < NOISE_WARN_LIMIT) {
            noiseWarnCount++;
            LCLogger.warn(msg + (noiseWarnCount == NOISE_WARN_LIMIT ? " (further noise warnings suppressed)" : ""));
        } else if (LCLogger.isDebugEnabled()) {
            LCLogger.debug(msg);
        }
    }
    
}
