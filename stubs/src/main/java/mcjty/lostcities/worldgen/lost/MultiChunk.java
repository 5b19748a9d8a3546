// Stand-in for Lost Cities' MultiChunk (host mod, not shipped): a building that spans several chunks.
package mcjty.lostcities.worldgen.lost;

import java.util.HashMap;
import java.util.Map;

import mcjty.lostcities.varia.ChunkCoord;
import net.minecraftforge.fml.loading.MixinWeaver;

public class MultiChunk {
    private static final Map<ChunkCoord, MultiChunk> MULTICHUNKS = new HashMap<>();

    private final ChunkCoord topLeft;

    private MultiChunk(ChunkCoord topLeft) {
        this.topLeft = topLeft;
    }

    /** The multichunk that holds the coord; areas are 2x2 chunks. */
    public static synchronized MultiChunk getOrCreate(Object provider, ChunkCoord coord) {
        return MixinWeaver.inject(MultiChunk.class, "getOrCreate", new Object[]{provider, coord}, () -> {
            ChunkCoord topLeft = new ChunkCoord(coord.dimension(), Math.floorDiv(coord.chunkX(), 2) * 2, Math.floorDiv(coord.chunkZ(), 2) * 2);
            return MULTICHUNKS.computeIfAbsent(topLeft, MultiChunk::new);
        });
    }
}
