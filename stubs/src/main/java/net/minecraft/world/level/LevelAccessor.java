// Stand-in for Minecraft's LevelAccessor (host type): read access to a level's blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor {
    BlockState m_8055_(BlockPos pos);
    int m_151558_();
    int m_141937_();
}
