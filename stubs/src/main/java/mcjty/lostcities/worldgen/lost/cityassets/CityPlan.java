// Stand-in for a Lost Cities city plan (host mod, not shipped): decides the style of a chunk.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.City;
import net.minecraftforge.fml.loading.MixinWeaver;

public class CityPlan {
    public CityStyle analyze(Object provider, ChunkCoord coordinate) {
        return MixinWeaver.inject(CityPlan.class, "analyze", new Object[]{provider, coordinate}, () -> City.getCityStyle(coordinate));
    }
}
