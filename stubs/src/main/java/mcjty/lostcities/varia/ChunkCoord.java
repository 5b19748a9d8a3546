// Stand-in for Lost Cities' ChunkCoord (host mod, not shipped): a chunk of a dimension.
package mcjty.lostcities.varia;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkCoord(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
}
