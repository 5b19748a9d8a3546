// Stand-in for Lost Cities' City (host mod, not shipped): the city style of each chunk.
package mcjty.lostcities.worldgen.lost;

import java.util.HashMap;
import java.util.Map;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import net.minecraftforge.fml.loading.MixinWeaver;

public class City {
    private static Map<ChunkCoord, CityStyle> CITY_STYLE_MAP = new HashMap<>();

    static {
        MixinWeaver.clinit(City.class);
    }

    public static CityStyle getCityStyle(ChunkCoord coord) {
        return CITY_STYLE_MAP.computeIfAbsent(coord, c -> new CityStyle(((c.chunkX() ^ c.chunkZ()) & 1) == 0 ? "standard" : "citadel"));
    }
}
