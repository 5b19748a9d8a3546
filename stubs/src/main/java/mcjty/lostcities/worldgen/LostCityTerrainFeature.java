// Stand-in for Lost Cities' terrain feature (host mod, not shipped): generates the city part of
// one chunk, on the worker thread that generates the chunk.
package mcjty.lostcities.worldgen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.MultiChunk;
import mcjty.lostcities.worldgen.lost.cityassets.CityPlan;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.fml.loading.MixinWeaver;

public class LostCityTerrainFeature {
    private final Set<ResourceKey<Level>> dimensionsSetUp = ConcurrentHashMap.newKeySet();

    public void generate(WorldGenRegion region, ChunkAccess chunk) {
        MixinWeaver.inject(LostCityTerrainFeature.class, "generate", new Object[]{region, chunk}, () -> {
            ResourceKey<Level> dimension = region.m_6018_().m_46472_();
            if (dimensionsSetUp.add(dimension)) Config.getProfileForDimension(dimension);
            try {
                int cx = chunk.m_7697_().f_45578_;
                int cz = chunk.m_7697_().f_45579_;
                ChunkCoord coord = new ChunkCoord(dimension, cx, cz);
                NoiseChunkOpt noise = new NoiseChunkOpt(cx, cz);
                noise.initializeForFirstCellX();
                int ground = noise.preliminarySurfaceLevel(cx * 16 + 8, cz * 16 + 8);
                MultiChunk.getOrCreate(this, coord);
                new CityPlan().analyze(this, coord);
                new ChunkDriver(region, ground).actuallyGenerate(chunk);
            } catch (RuntimeException e) {
                ErrorLogger.report("Error generating chunk " + chunk.m_7697_() + ": " + e);
            }
            return null;
        });
    }
}
