/*
 * Holds one LOD hint: the chunk it covers, its dimension id, the Y range of the changes behind it
 * and a millisecond timestamp. toTag and fromTag convert it to and from a compound tag with the
 * keys dim, cx, cz, minY, maxY and ts.
 */
package org.galderen.lc2h.lod;

import net.minecraft.nbt.CompoundTag;

import org.galderen.lc2h.util.ChunkCoord;

public final class LODData {
    public final int minY;
    public final int maxY;
    public final int chunkX;
    public final int chunkZ;
    public final String dimension;
    public final long timestamp;

    public LODData(String dimension, int chunkX, int chunkZ, int minY, int maxY, long timestamp) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = minY;
        this.maxY = maxY;
        this.timestamp = timestamp;
    }

    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        // A null dimension is written as "overworld", so it reads back non-null.
        t.m_128359_("dim", dimension == null ? "overworld" : dimension);
        t.m_128405_("cx", chunkX);
        t.m_128405_("cz", chunkZ);
        t.m_128405_("minY", minY);
        t.m_128405_("maxY", maxY);
        t.m_128356_("ts", timestamp);
        return t;
    }

    /**
     * A null tag or any error while reading yields null instead of an exception, so callers must
     * check the result.
     */
    public static LODData fromTag(CompoundTag t) {
        try {
            String dim = t.m_128441_("dim") ? t.m_128461_("dim") : "overworld";
            int cx = t.m_128451_("cx");
            int cz = t.m_128451_("cz");
            int minY = t.m_128451_("minY");
            int maxY = t.m_128451_("maxY");
            // Without a stored ts the current time is used, so such a hint looks freshly made.
            long ts = t.m_128441_("ts") ? t.m_128454_("ts") : System.currentTimeMillis();
            return new LODData(dim, cx, cz, minY, maxY, ts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public ChunkCoord toChunkCoord() {
        return new ChunkCoord(this.dimension, this.chunkX, this.chunkZ);
    }
}
