package org.galderen.lc2h.data;

/**
 * Immutable result of one chunk's precomputation; the spill store writes and reads it field by
 * field.
 */
public final class PrecomputedData {
    /**
     * 16x16 grid of zeros, the size the spill store writes.
     */
    public static final double[][] EMPTY_NOISE = new double[16][16];

    public final NoiseData noiseData;
    public final BuildingData buildingData;
    public final CacheData cacheData;

    public PrecomputedData(NoiseData noiseData, BuildingData buildingData, CacheData cacheData) {
        this.noiseData = noiseData;
        this.buildingData = buildingData;
        this.cacheData = cacheData;
    }

    public static final class NoiseData {
        public final double[][] densityValues;
        public final double[][] aquiferData;
        public final int preliminarySurface;

        public NoiseData(double[][] densityValues, double[][] aquiferData, int preliminarySurface) {
            // The arrays are kept as passed, not copied, so writing into one later changes this
            // data too. EMPTY_NOISE is one instance shared by everything that holds it.
            this.densityValues = densityValues;
            this.aquiferData = aquiferData;
            this.preliminarySurface = preliminarySurface;
        }
    }

    public static final class BuildingData {
        public final int cityLevel;
        public final boolean isCity;
        public final String cityStyle;
        public final HeightData heightData;

        /**
         * cityStyle is stored as given, null included.
         */
        public BuildingData(int cityLevel, boolean isCity, String cityStyle, HeightData heightData) {
            this.cityLevel = cityLevel;
            this.isCity = isCity;
            this.cityStyle = cityStyle;
            this.heightData = heightData;
        }
    }

    public static final class HeightData {
        public final int minHeight;
        public final int maxHeight;
        public final int avgHeight;

        /**
         * Nothing is checked here; min, max and avg are stored as given.
         */
        public HeightData(int minHeight, int maxHeight, int avgHeight) {
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.avgHeight = avgHeight;
        }
    }

    /**
     * Holds nothing yet; it is not persisted, so a spill-store read always gets a fresh one.
     */
    public static final class CacheData {
    }
}
