package org.galderen.lc2h.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.galderen.lc2h.StandInServer;
import org.junit.jupiter.api.Test;

class CityChunkSpawnProtectorTest {
    @Test
    void cityChunksRefuseFloatingAndForeignBlocksButTakeLostCitiesOnes() throws Exception {
        ServerLevel level = new ServerLevel(StandInServer.get(), Level.f_46428_);
        Block stone = Blocks.f_50069_;
        Block cityBlock = BuiltInRegistries.f_256975_.register(new ResourceLocation("lostcities", "test_block"), new Block());

        // An empty column outside a city takes anything.
        assertFalse(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), stone));

        CityChunkSpawnProtector.markChunkAsCity(level, 31, 31);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock), "above the surface");
        level.m_7731_(new BlockPos(500, 60, 500), stone.m_49966_(), 3);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock), "resting on air");
        level.m_7731_(new BlockPos(500, 59, 500), stone.m_49966_(), 3);
        assertTrue(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), stone), "foreign namespace");
        assertFalse(CityChunkSpawnProtector.shouldBlockPlacement(level, new BlockPos(500, 60, 500), cityBlock));
    }
}
