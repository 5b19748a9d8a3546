/*
 * Condenses a batch of planned block changes into one LODData hint for a single chunk, saves its
 * tag in the level's LODManager, then offers the hint to Distant Horizons through DHBridge. The
 * save is queued on the server thread when one can be reached by reflection and is otherwise done
 * directly. Failures are logged or dropped rather than thrown.
 */
package org.galderen.lc2h.lod;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.galderen.lc2h.async.planner.GenerationPlan;
import org.galderen.lc2h.integration.distanthorizons.DHBridge;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public final class LODProducer {
    private LODProducer() {}

    /**
     * Does nothing for a null level or a null or empty list.
     */
    public static void publishHint(Level level, List<GenerationPlan.BlockChange> changes) {
        if (level == null || changes == null || changes.isEmpty()) return;
        try {
            // If no change has a position, minY stays at MAX_VALUE and the method returns before
            // building a hint.
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int anyX = 0;
            int anyZ = 0;
            for (GenerationPlan.BlockChange bc : changes) {
                if (bc == null || bc.pos == null) continue;
                int y = bc.pos.m_123342_();
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                // The Y range covers every change that has a position, but the chunk comes only
                // from the last such change.
                anyX = bc.pos.m_123341_();
                anyZ = bc.pos.m_123343_();
            }
            if (minY == Integer.MAX_VALUE) return;
            // An arithmetic shift floors toward negative infinity: x = 35 gives chunk 2, and x =
            // -1 gives chunk -1.
            int chunkX = anyX >> 4;
            int chunkZ = anyZ >> 4;
            String dim = CityChunkSpawnProtector.normalizeDimensionIdPublic(level);

            LODData data = new LODData(dim, chunkX, chunkZ, minY, maxY, System.currentTimeMillis());

            LODManager mgr = LODManager.get(level);
            if (mgr != null) {
                // Same key format that LODManager.getLODData builds for lookups.
                final String key = dim + ":" + chunkX + ":" + chunkZ;
                try {
                    Method getServer = level.getClass().getMethod("getServer");
                    Object server = getServer.invoke(level);
                    if (server != null) {
                        try {
                            Method exec = server.getClass().getMethod("execute", Runnable.class);
                            // The tag is built here on the calling thread; the queued task only
                            // stores it.
                            CompoundTag tag = data.toTag();
                            exec.invoke(server, (Runnable) () -> {
                                try {
                                    mgr.put(key, tag);
                                } catch (Throwable ex) {
                                    LCLogger.warn("LODProducer: failed to persist hint on server thread: " + ex.getMessage());
                                }
                            });
                        } catch (NoSuchMethodException nsme) {
                            // Server without an execute method: store on the calling thread.
                            mgr.put(key, data.toTag());
                        }
                    } else {
                        // No server: store on the calling thread.
                        mgr.put(key, data.toTag());
                    }
                } catch (NoSuchMethodException | IllegalArgumentException ignored) {
                    // Level class without getServer: store directly, and log any failure.
                    try { mgr.put(key, data.toTag()); } catch (Throwable t2) { LCLogger.warn("LODProducer: fallback persist failed: " + t2.getMessage()); }
                }
            }

            try {
                // The hint is offered to Distant Horizons even when no manager was found, and
                // possibly before the queued save has run.
                DHBridge.deliverHint(level, data);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            LCLogger.warn("LODProducer: failed to publish hint: " + t.getMessage());
        }
    }
}
