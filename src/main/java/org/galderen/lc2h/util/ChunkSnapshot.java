/*
 * Copies the block states of one chunk column out of a world-generation region into a map keyed by
 * packed local coordinates, so they can be read later without the region. capture walks every x, z
 * and y in range and stores each non-null state it reads. getBlockState unpacks the same key, and
 * its BlockPos overload first reduces x and z to their low four bits. The snapshot also carries
 * the dimension id and chunk coordinates it came from.
 */
package org.galderen.lc2h.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkSnapshot {
    private final String dimension;
    private final int chunkX;
    private final int chunkZ;
    private final java.util.Map<Integer, BlockState> storage;

    public ChunkSnapshot(String dimension, int chunkX, int chunkZ, java.util.Map<Integer, BlockState> storage) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.storage = storage;
    }

    public String dimension() {
        return dimension;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public static ChunkSnapshot capture(WorldGenRegion level, ChunkAccess chunk) {
        java.util.Map<Integer, BlockState> map = new java.util.HashMap<>();
        // The region's dimension id, in the form the chunk caches use.
        String dim = org.galderen.lc2h.worldgen.CityChunkSpawnProtector.normalizeDimensionIdPublic(level);

        // The same values later stored as chunkX and chunkZ, times 16, give the world x and z of
        // the column's first block.
        final int baseX = chunk.m_7697_().f_45578_ * 16;
        final int baseZ = chunk.m_7697_().f_45579_ * 16;
        // y from the region's bottom (-64 in the overworld) up to 320 is captured; blocks at 320
        // and above are never stored, so lookups there return null.
        final int MIN_Y = level.m_141937_();
        final int MAX_Y = 320;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                for (int y = MIN_Y; y < MAX_Y; y++) {
                    // A failing read leaves only that block out of the map, so getBlockState
                    // returns null for it.
                    try {
                        BlockPos.MutableBlockPos p = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                        p.m_122178_(worldX, y, worldZ);
                        BlockState bs = level.m_8055_(p);
                        if (bs != null) {
                            // The low eight bits hold z and x, so negative y still yields distinct
                            // keys: x=3, z=5, y=-64 gives -16384 | 83 = -16301.
                            int key = (y << 8) | (z << 4) | x;
                            map.put(key, bs);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        return new ChunkSnapshot(dim, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, map);
    }

    public BlockState getBlockState(int x, int y, int z) {
        // x or z outside 0..15 would spill into another coordinate's bits, so they return null
        // instead.
        if (x < 0 || x >= 16 || z < 0 || z >= 16) return null;
        int key = (y << 8) | (z << 4) | x;
        return storage.get(key);
    }

    public BlockState getBlockState(BlockPos pos) {
        // Masking maps world x -1 to 15 and 17 to 1.
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        int y = pos.m_123342_();
        return getBlockState(x, y, z);
    }
}
