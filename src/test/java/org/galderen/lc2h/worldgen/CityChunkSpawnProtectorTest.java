/*
 * Checks the placement rules of CityChunkSpawnProtector on a level built for each test. In a chunk
 * marked as city, a block is refused over an empty column or when it rests on air. A block outside
 * the lostcities namespace is refused even on solid ground, while stone on plain terrain outside a
 * city is allowed. City data stored in PrecomputedDataSpillStore under "the_nether" must be found
 * for a nether level, and a footprint reservation must match only its exact position.
 */
package org.galderen.lc2h.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.world.FootprintReservationManager;
import org.junit.jupiter.api.Test;

class CityChunkSpawnProtectorTest {
    @Test
    void cityChunksRefuseFloatingAndForeignBlocksButTakeLostCitiesOnes() throws Exception {
        ServerLevel level = new ServerLevel(StandInServer.get(), Level.f_46428_);
        Block stone = Blocks.f_50069_;
        // Registered under the "lostcities" namespace, so that it counts as a Lost Cities block,
        // unlike stone.
        Block cityBlock = BuiltInRegistries.f_256975_.register(new ResourceLocation("lostcities", "test_block"), new Block());

        // An empty column outside a city takes anything.
        assertFalse(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), stone));

        // Chunk 31 covers blocks 496 to 511 on each axis, since 500 >> 4 = 31, so the test
        // position (500, 500) lies inside it.
        CityChunkSpawnProtector.markChunkAsCity(level, 31, 31);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock), "above the surface");
        level.m_7731_(new BlockPos(500, 60, 500), stone.m_49966_(), 3);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock), "resting on air");
        level.m_7731_(new BlockPos(500, 59, 500), stone.m_49966_(), 3);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), stone), "foreign namespace");
        assertFalse(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock));
    }

    @Test
    void ordinaryTerrainIsNoCityAndCityDataIsFoundUnderTheDimensionsOwnId() throws Exception {
        ServerLevel level = new ServerLevel(StandInServer.get(), Level.f_46428_);
        Block stone = Blocks.f_50069_;
        level.m_7731_(new BlockPos(600, 60, 600), stone.m_49966_(), 3);
        assertFalse(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(600, 61, 600), stone), "stone on plain terrain");

        ServerLevel nether = new ServerLevel(StandInServer.get(), new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "the_nether")));
        // Chunk (40, 40) covers blocks 640 to 655, so the piece from (645, 645) to (650, 650) lies
        // wholly inside it. The assertion needs the lookup for the level keyed
        // minecraft:the_nether to find data stored under "the_nether".
        PrecomputedDataSpillStore.put(ChunkCoord.of("the_nether", 40, 40), new PrecomputedData(
            new PrecomputedData.NoiseData(PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64),
            new PrecomputedData.BuildingData(1, true, "street", new PrecomputedData.HeightData(60, 80, 64)),
            new PrecomputedData.CacheData()));
        assertTrue(CityChunkSpawnProtector.shouldBlockPiece(nether, 645, 60, 645, 650, 70, 650, "minecraft"));
    }

    @Test
    void reservationsAreKeptPerPosition() {
        FootprintReservationManager.reserve(5, 1, 7);
        assertTrue(FootprintReservationManager.isReserved(5, 1, 7));
        // (5, 0, 6) differs from the reserved (5, 1, 7) in y and z, so a neighbouring position
        // stays free.
        assertFalse(FootprintReservationManager.isReserved(5, 0, 6));
    }
}
