/*
 * Checks that ChunkSnapshot.capture keeps a block set below y = 0. The block at (35, -40, -13)
 * lies in chunk (2, -1), because 35 >> 4 = 2 and -13 >> 4 = -1, so the snapshot of that chunk must
 * return the same block.
 */
package org.galderen.lc2h.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.galderen.lc2h.StandInServer;
import org.junit.jupiter.api.Test;

class ChunkSnapshotTest {
    @Test
    void aSnapshotHoldsTheBlocksBelowZero() throws Exception {
        ServerLevel level = new ServerLevel(StandInServer.get(), Level.f_46428_);
        level.m_7731_(new BlockPos(35, -40, -13), Blocks.f_50069_.m_49966_(), 3);
        ChunkSnapshot snapshot = ChunkSnapshot.capture(new WorldGenRegion(level), new ChunkAccess(new ChunkPos(2, -1)));
        assertEquals(Blocks.f_50069_, snapshot.getBlockState(new BlockPos(35, -40, -13)).m_60734_());
    }
}
