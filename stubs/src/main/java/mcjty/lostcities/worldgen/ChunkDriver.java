// Stand-in for Lost Cities' ChunkDriver (host mod, not shipped): writes the city blocks of one
// chunk through setBlock into a section cache, which generate() then writes to the level.
package mcjty.lostcities.worldgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.fml.loading.MixinWeaver;

public class ChunkDriver {
    private final WorldGenRegion region;
    private final int groundLevel;
    private final SectionCache cache = new SectionCache();

    public ChunkDriver(WorldGenRegion region, int groundLevel) {
        this.region = region;
        this.groundLevel = groundLevel;
    }

    /**
     * A 4x4 street floor at ground level with a post on one corner, a tall-grass plant and a
     * hanging vine.
     */
    public void actuallyGenerate(ChunkAccess chunk) {
        MixinWeaver.inject(ChunkDriver.class, "actuallyGenerate", new Object[]{chunk}, () -> {
            ChunkPos pos = chunk.m_7697_();
            int x0 = pos.m_45604_();
            int z0 = pos.m_45605_();
            cache.put(pos, chunk);
            for (int dx = 0; dx < 4; dx++) {
                for (int dz = 0; dz < 4; dz++) setBlock(new BlockPos(x0 + dx, groundLevel, z0 + dz), Blocks.f_50069_.m_49966_());
            }
            setBlock(new BlockPos(x0 + 1, groundLevel + 1, z0 + 1), Blocks.f_50069_.m_49966_());
            setBlock(new BlockPos(x0 + 8, groundLevel + 1, z0 + 8), Blocks.f_50359_.m_49966_());
            setBlock(new BlockPos(x0 + 12, groundLevel + 6, z0 + 12), Blocks.f_50191_.m_49966_());
            cache.generate();
            return null;
        });
    }

    private void setBlock(BlockPos p, BlockState state) {
        MixinWeaver.inject(ChunkDriver.class, "setBlock", new Object[]{p, state}, () -> {
            cache.put(p, state);
            return null;
        });
    }

    private class SectionCache {
        private final Map<Object, Object> entries = new LinkedHashMap<>();

        private void put(Object key, Object value) {
            MixinWeaver.inject(SectionCache.class, "put", new Object[]{key, value}, () -> entries.put(key, value));
        }

        /**
         * Writes the cached block states; a tall plant gets its upper half above it. Anything but
         * a block state fails here.
         */
        private void generate() {
            MixinWeaver.inject(SectionCache.class, "generate", new Object[0], () -> {
                entries.forEach((key, value) -> {
                    BlockPos p = (BlockPos) key;
                    BlockState s = (BlockState) value;
                    region.m_6018_().m_7731_(p, s, 2);
                    if (s.m_61138_(BlockStateProperties.f_61401_)) {
                        region.m_6018_().m_7731_(p.m_7494_(), s.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 2);
                    }
                });
                entries.clear();
                return null;
            });
        }
    }
}
