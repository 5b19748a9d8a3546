// Stand-in for Minecraft's WorldGenRegion (host type): the view of a level that world generation writes through.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements LevelAccessor {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ServerLevel m_6018_() { return level; }
    public ChunkAccess getCenter() { return center; }


    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    @Override public int m_151558_() { return level.m_151558_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
}
