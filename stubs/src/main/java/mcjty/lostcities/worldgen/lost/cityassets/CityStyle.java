// Stand-in for Lost Cities' CityStyle (host mod, not shipped): the look of a city.
package mcjty.lostcities.worldgen.lost.cityassets;

public class CityStyle {
    private final String name;

    public CityStyle(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
