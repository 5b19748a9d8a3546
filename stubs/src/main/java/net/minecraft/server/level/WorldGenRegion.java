// Stand-in for Minecraft's WorldGenRegion (host type): the view of a level that world generation writes through.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class WorldGenRegion implements LevelAccessor {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel m_6018_() { return level; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override public int m_151558_() { return level.m_151558_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
}
