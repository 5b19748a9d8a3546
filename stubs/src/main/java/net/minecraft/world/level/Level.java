// Stand-in for Minecraft's Level (host type): a dimension's blocks and entities, kept in plain maps.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "overworld"));

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public abstract MinecraftServer m_7654_();

    /**
     * Both limits are fixed at the overworld's values for every dimension, whereas Minecraft takes
     * them from the level's dimension type.
     */
    @Override public int m_141937_() { return -64; }
    @Override public int m_151558_() { return 320; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** Sets the block; flags (block updates, client sync) mean nothing here. Air clears the position. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // There is no build-height check here, so a position below -64 or from 320 up is still
        // stored, where Minecraft's setBlock returns false without setting it.
        BlockPos key = pos.m_7949_();
        if (state.m_60795_()) return blocks.remove(key) != null;
        return !state.equals(blocks.put(key, state));
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** Height of the column: one above its highest non-air block, or the bottom of the world. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (blocks.containsKey(new BlockPos(x, y, z))) return y + 1;
        }
        return m_141937_();
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
