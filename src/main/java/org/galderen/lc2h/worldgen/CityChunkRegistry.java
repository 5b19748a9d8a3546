package org.galderen.lc2h.worldgen;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.LevelAccessor;

/**
 * Centralized registry for marked city chunks.
 */
public final class CityChunkRegistry {
    /**
     * Keys are "dimension:chunkX:chunkZ"; only key presence matters, and the value is always TRUE.
     */
    private static final ConcurrentHashMap<String, Boolean> map = new ConcurrentHashMap<>();

    private CityChunkRegistry() {}

    /**
     * Marks a chunk as a city chunk for the given world and coordinates.
     * Idempotent and thread-safe. Best-effort: failures are swallowed.
     */
    public static void mark(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            map.put(makeKey(world, chunkX, chunkZ), Boolean.TRUE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns whether the chunk is marked as a city chunk.
     * Thread-safe and never throws; returns false on any error.
     */
    public static boolean isMarked(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            return map.containsKey(makeKey(world, chunkX, chunkZ));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears a mark for the given chunk.
     */
    public static void clear(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            map.remove(makeKey(world, chunkX, chunkZ));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any failure of dimension lookup falls back to the overworld key, so chunks from an
     * unreadable level share the overworld's entries.
     */
    private static String makeKey(LevelAccessor world, int chunkX, int chunkZ) {
        try {
            String dim = CityChunkSpawnProtector.normalizeDimensionIdPublic(world);
            // For example, a nether chunk at (3, -2) gives "the_nether:3:-2", since the
            // "minecraft:" prefix is stripped.
            return dim + ":" + chunkX + ":" + chunkZ;
        } catch (Throwable ignored) {
            return "overworld:" + chunkX + ":" + chunkZ;
        }
    }
}
