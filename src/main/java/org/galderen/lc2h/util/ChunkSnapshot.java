package org.galderen.lc2h.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Immutable view of one chunk's block states keyed by packed local coordinates, captured from a
 * world-gen region so later reads need no level access.
 */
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
        // Stays "overworld" when neither getLevel nor dimension can be found reflectively or
        // yields a value.
        String dim = "overworld";
        try {
            Object candidate = null;
            try {
                java.lang.reflect.Method m = level.getClass().getMethod("getLevel");
                candidate = m.invoke(level);
            } catch (Throwable ignored) {
            }
            if (candidate == null) {
                try {
                    java.lang.reflect.Method m = level.getClass().getMethod("dimension");
                    candidate = m.invoke(level);
                } catch (Throwable ignored) {
                }
            }
            if (candidate != null) {
                try {
                    java.lang.reflect.Method mloc = candidate.getClass().getMethod("location");
                    Object loc = mloc.invoke(candidate);
                    // Prefers the resource location string of the dimension; falls back to the
                    // object's own toString.
                    if (loc != null) dim = loc.toString(); else dim = candidate.toString();
                } catch (Throwable ignored) {
                    dim = candidate.toString();
                }
            }
        } catch (Throwable ignored) {
        }

        final int baseX = chunk.m_7697_().f_45578_ * 16;
        final int baseZ = chunk.m_7697_().f_45579_ * 16;
        final int MIN_Y = 0;
        // Only y in [0, 320) is captured; blocks below zero or at 320 and above are never stored,
        // so lookups there return null.
        final int MAX_Y = 320;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                for (int y = 0; y < MAX_Y; y++) {
                    try {
                        BlockPos.MutableBlockPos p = org.galderen.lc2h.util.ThreadLocals.mutablePos();
                        p.m_122178_(worldX, y, worldZ);
                        BlockState bs = level.m_8055_(p);
                        if (bs != null) {
                            // Packs local x and z into the low 8 bits and y above them, e.g. x=3,
                            // z=5, y=64 gives 16384 | 80 | 3 = 16467.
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
        // Rejects x and z outside the chunk, but y is not range checked; an unstored y simply
        // misses the map.
        if (x < 0 || x >= 16 || z < 0 || z >= 16) return null;
        int key = (y << 8) | (z << 4) | x;
        return storage.get(key);
    }

    public BlockState getBlockState(BlockPos pos) {
        // Masking with 15 turns world coordinates into chunk-local ones, also for negatives: -1 &
        // 15 = 15.
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        int y = pos.m_123342_();
        return getBlockState(x, y, z);
    }
}
