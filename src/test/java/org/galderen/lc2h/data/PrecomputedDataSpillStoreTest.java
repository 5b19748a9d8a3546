/*
 * Checks that the spill store normalises dimension names: data put under "minecraft:overworld"
 * lands in a file named with the bare "overworld" and is read back under that bare name. The write
 * happens in the background, so the test polls for the file before reading it.
 */
package org.galderen.lc2h.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.util.ChunkCoord;
import org.junit.jupiter.api.Test;

class PrecomputedDataSpillStoreTest {
    @Test
    void dataSpilledUnderOneOverworldSpellingIsFoundUnderTheOther() throws Exception {
        StandInServer.get();

        // A time-based x between -99999 and 99999 makes it unlikely that a file left by an earlier
        // run is found instead.
        int x = (int) (System.nanoTime() % 100000);
        PrecomputedData data = new PrecomputedData(
            new PrecomputedData.NoiseData(PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 71),
            new PrecomputedData.BuildingData(2, true, "street", new PrecomputedData.HeightData(60, 90, 71)),
            new PrecomputedData.CacheData());
        PrecomputedDataSpillStore.put(ChunkCoord.of("minecraft:overworld", x, -7), data);

        // File names are dimension_x_z.pdat; for x=123 this gives overworld_123_-7.pdat.
        Path file = PrecomputedDataSpillStore.getCacheDir().resolve("overworld_" + x + "_-7.pdat");
        // Polls up to 100 times at 20 ms, about 2 s in all.
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(20);
        assertTrue(Files.exists(file), "spill file " + file);
        PrecomputedData found = PrecomputedDataSpillStore.get(ChunkCoord.of("overworld", x, -7));
        assertNotNull(found);
        // Both a building field and a noise field must survive the write to disk and the read
        // back.
        assertEquals("street", found.buildingData.cityStyle);
        assertEquals(71, found.noiseData.preliminarySurface);
    }
}
