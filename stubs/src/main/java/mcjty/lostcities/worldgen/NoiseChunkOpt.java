// Stand-in for Lost Cities' noise sampler (host mod, not shipped): the preliminary surface height
// of a column, sampled per noise cell.
package mcjty.lostcities.worldgen;

import net.minecraft.core.QuartPos;
import net.minecraftforge.fml.loading.MixinWeaver;

public class NoiseChunkOpt {
    private final int firstNoiseX;
    private final int firstNoiseZ;
    private boolean interpolating;

    public NoiseChunkOpt(int chunkX, int chunkZ) {
        this.firstNoiseX = chunkX * 4;
        this.firstNoiseZ = chunkZ * 4;
    }

    public void initializeForFirstCellX() {
        MixinWeaver.inject(NoiseChunkOpt.class, "initializeForFirstCellX", new Object[0], () -> {
            interpolating = true;
            return null;
        });
    }

    /** Gently rolling ground around sea level, from the cell of the column. */
    public int preliminarySurfaceLevel(int x, int z) {
        return MixinWeaver.inject(NoiseChunkOpt.class, "preliminarySurfaceLevel", new Object[]{x, z}, () -> {
            int cellX = (x >> 2) - firstNoiseX;
            int cellZ = (z >> 2) - firstNoiseZ;
            return 63 + QuartPos.m_175402_((cellX + cellZ) & 1);
        });
    }
}
