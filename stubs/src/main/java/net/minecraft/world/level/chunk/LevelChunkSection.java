// Stand-in for Minecraft's LevelChunkSection (host type): the block states of a 16x16x16 section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];

    /**
     * useLocks is ignored, unlike Minecraft.
     */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        BlockState old = states[i];
        states[i] = state;
        return old != null ? old : Blocks.f_50016_.m_49966_();
    }
}
