// Stand-in for Minecraft's LevelChunk (host type): a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }
    /**
     * Reads the level at the exact position, so a position outside this chunk is not wrapped into
     * its own columns as Minecraft's chunk does.
     */
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
    public void m_8114_(BlockPos pos) { blockEntities.remove(pos); }
}
