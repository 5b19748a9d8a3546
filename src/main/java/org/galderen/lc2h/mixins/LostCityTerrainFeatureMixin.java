/*
 * Wraps generate with two injections that may go unapplied (require = 0). The head injection
 * records the region in TerrainFeatureOptimizer, counts an early check in DebugInfo and asks for
 * terrain data to be precomputed. The return injection clears that region, reads the chunk's
 * coordinates by reflection, and marks the chunk and its eight neighbours as city chunks via
 * CityChunkSpawnProtector.
 */
package org.galderen.lc2h.mixins;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.level.LevelAccessor;

import org.galderen.lc2h.async.terrain.TerrainFeatureOptimizer;
import org.galderen.lc2h.debug.DebugInfo;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.LostCityTerrainFeature", remap = false)
public class LostCityTerrainFeatureMixin {

    @Inject(method = "generate", at = @At("HEAD"), require = 0)
    private void precomputeGeneration(@Coerce Object level, @Coerce Object chunk, CallbackInfo ci) {
        try {
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("LostCityTerrainFeatureMixin HEAD called (chunk object available)");
            }

            DebugInfo.incChunksEarlyChecked();
            // @Coerce leaves both parameters typed as Object, so these casts can throw. If one
            // does, the outer catch skips the precompute.
            TerrainFeatureOptimizer.setGeneratingRegion((net.minecraft.server.level.WorldGenRegion) level);

            // Caught on its own so that a precompute failure keeps the region recorded and is only
            // debug-logged.
            try {
                TerrainFeatureOptimizer.precomputeTerrainData((net.minecraft.server.level.WorldGenRegion) level, (net.minecraft.world.level.chunk.ChunkAccess) chunk);
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("Terrain precompute failed locally: " + t.getMessage());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "generate", at = @At("RETURN"), require = 0)
    private void postMarkCityChunk(@Coerce Object level, @Coerce Object chunk, CallbackInfo ci) {
        // Reset before anything that can throw, so later failures still leave no region recorded.
        TerrainFeatureOptimizer.setGeneratingRegion(null);
        try {
            Integer cx = null;
            Integer cz = null;
            try {
                // The result of the public method m_7697_ serves as the position. When it is null,
                // both coordinates stay null.
                Method getPos = chunk.getClass().getMethod("m_7697_");
                Object pos = getPos.invoke(chunk);
                if (pos != null) {
                    try {
                        // Reading an int field boxes it to Integer, which passes the checks below.
                        // A value of another type leaves that coordinate null.
                        Field fx = pos.getClass().getField("f_45578_");
                        Field fz = pos.getClass().getField("f_45579_");
                        Object ox = fx.get(pos);
                        Object oz = fz.get(pos);
                        if (ox instanceof Integer) cx = (Integer) ox;
                        if (oz instanceof Integer) cz = (Integer) oz;
                    } catch (NoSuchFieldException nsf) {
                        try {
                            Method getX = pos.getClass().getMethod("x");
                            Method getZ = pos.getClass().getMethod("z");
                            Object ox = getX.invoke(pos);
                            Object oz = getZ.invoke(pos);
                            if (ox instanceof Integer) cx = (Integer) ox;
                            if (oz instanceof Integer) cz = (Integer) oz;
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            if (cx == null || cz == null) return;

            // Radius 1 gives a 3 by 3 block: for chunk (10, -4) the loops mark x 9 to 11 and z -5
            // to -3, nine chunks in all.
            int radius = 1;

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Each neighbour has its own try, so one failure does not stop the rest.
                    try {
                        try {
                            CityChunkSpawnProtector.markChunkAsCity((LevelAccessor) level, cx + dx, cz + dz);
                        } catch (Throwable inner) {
                            // If the direct call throws, as when level is not a LevelAccessor, a
                            // public static markChunkAsCity(Object, int, int) is invoked
                            // reflectively. If that overload does not exist, the LevelAccessor
                            // overload is tried the same way.
                            try {
                                Method markChunk = CityChunkSpawnProtector.class
                                    .getMethod("markChunkAsCity", Object.class, int.class, int.class);
                                markChunk.setAccessible(true);
                                markChunk.invoke(null, level, cx + dx, cz + dz);
                            } catch (NoSuchMethodException nsme) {
                                try {
                                    Method markChunkFallback = CityChunkSpawnProtector.class
                                        .getMethod("markChunkAsCity", LevelAccessor.class, int.class, int.class);
                                    markChunkFallback.setAccessible(true);
                                    markChunkFallback.invoke(null, level, cx + dx, cz + dz);
                                } catch (Throwable ignored) {
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        if (LCLogger.isDebugEnabled()) {
                            LCLogger.debug("Marked chunk as city: (" + (cx + dx) + ", " + (cz + dz) + ")");
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) {
                LCLogger.debug("Failed to mark chunk as city: " + t.getMessage());
            }
        }
    }
}
