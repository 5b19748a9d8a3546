package org.galderen.lc2h.util;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;

/**
 * Immutable (dimension, chunkX, chunkZ) key. Callers spell the overworld both "overworld" and
 * "minecraft:overworld", so the "minecraft:" namespace is dropped here and both spellings make one
 * coord: cache entries and spill files written under one are found under the other.
 */
public final class ChunkCoord {
    private static final String DEFAULT_NAMESPACE = "minecraft:";
    // 64-bit golden-ratio constant, spreads the dimension's hash over all bits of the key.
    private static final long DIMENSION_MIX = 0x9E3779B97F4A7C15L;

    private final String dimension;
    private final int chunkX;
    private final int chunkZ;

    public ChunkCoord(String dimension, int chunkX, int chunkZ) {
        // Normalized here, so equals, hashCode and toString all see the short form.
        this.dimension = normalizeDimension(dimension);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public static ChunkCoord of(String dimension, int chunkX, int chunkZ) {
        return new ChunkCoord(dimension, chunkX, chunkZ);
    }

    public String dimension() { return dimension; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }

    public ChunkCoord offset(int dx, int dz) {
        // The dimension is already normalized, so the result equals a coord built from either
        // spelling.
        return new ChunkCoord(dimension, chunkX + dx, chunkZ + dz);
    }

    /**
     * Block x in the high 32 bits and z in the low 32 bits, so every block column of a dimension
     * has its own key; the dimension is mixed in with xor, which keeps that one-to-one.
     */
    public static long packWorldKey(String dimension, int worldX, int worldZ) {
        // The mask keeps a negative z from sign-extending over x. For example, x 1 and z -1 give
        // 0x00000001FFFFFFFF.
        long column = ((long) worldX << 32) | (worldZ & 0xFFFFFFFFL);
        // A null dimension hashes to 0, which leaves the column bits unchanged.
        return column ^ (Objects.hashCode(normalizeDimension(dimension)) * DIMENSION_MIX);
    }

    /**
     * The dimension of a host coordinate object that carries one as a resource key, such as Lost
     * Cities' own chunk coordinate; "overworld" when it has none.
     */
    public static String dimensionOf(Object coordObj) {
        try {
            // Any failure, including a null argument or a missing method, falls through to
            // "overworld".
            Object d = coordObj.getClass().getMethod("dimension").invoke(coordObj);
            if (d instanceof ResourceKey<?> key) return key.m_135782_().toString();
        } catch (Throwable ignored) {
        }
        return "overworld";
    }

    private static String normalizeDimension(String dimension) {
        if (dimension != null && dimension.startsWith(DEFAULT_NAMESPACE)) {
            return dimension.substring(DEFAULT_NAMESPACE.length());
        }
        return dimension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChunkCoord other)) return false;
        return chunkX == other.chunkX && chunkZ == other.chunkZ && Objects.equals(dimension, other.dimension);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal coords hash alike.
        return (Objects.hashCode(dimension) * 31 + chunkX) * 31 + chunkZ;
    }

    @Override
    public String toString() {
        return dimension + "[" + chunkX + ", " + chunkZ + "]";
    }
}
