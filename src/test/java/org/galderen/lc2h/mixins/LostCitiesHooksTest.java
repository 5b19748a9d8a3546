/*
 * Exercises the hooks placed into Lost Cities classes while StandInServer runs. Its /lostcities
 * commands reply in the background while noise, building and cache threading are on, and inline
 * when they are off. The config guard keeps the profile for the dimension, and the city style map
 * is a ConcurrentHashMap. ErrorLogger reports pass unchanged while a server is set and get a
 * prefix without one. Building info is precomputed under the key's own dimension and chunk, even
 * when the chunk can only be read from the key's text.
 */
package org.galderen.lc2h.mixins;

import static org.galderen.lc2h.StandInServer.dev;
import static org.galderen.lc2h.StandInServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ErrorLogger;
import mcjty.lostcities.worldgen.lost.City;
import mcjty.lostcities.worldgen.lost.cityassets.CityPlan;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.async.terrain.BuildingInfoOptimizer;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.util.LogCapture;
import org.junit.jupiter.api.Test;

class LostCitiesHooksTest {
    /**
     * Background commands reply later, so this waits up to 3 s for the expected number of lines,
     * then 200 ms more so any extra line would show.
     */
    private static List<String> runAndWait(String line, int expected) throws Exception {
        List<String> out = run(dev(), line);
        long deadline = System.currentTimeMillis() + 3000L;
        while (out.size() < expected && System.currentTimeMillis() < deadline) Thread.sleep(20);
        Thread.sleep(200);
        return out;
    }

    @Test
    void lostCitiesCommandsRunAsyncWhileThreadingIsOnAndLocateReachesTheOriginalOnce() throws Exception {
        // A notice first, then the result from the background.
        assertEquals(List.of("Gathering stats in background...", "Stats: OK"), runAndWait("/lostcities stats", 2));
        // One "locate: done" means the command body ran once.
        assertEquals(List.of("Searching...", "locate: done"), runAndWait("/lostcities locate", 2));
        // From a non-player sender the stats command gives only its result, with no background
        // notice.
        assertEquals(List.of("stats: done"), run(null, "lostcities stats"));

        // All three threading switches are turned off together through a chained assignment, and
        // the finally block turns them back on.
        MultithreadingConfig.ENABLE_NOISE_THREADING = MultithreadingConfig.ENABLE_BUILDING_THREADING = MultithreadingConfig.ENABLE_CACHE_THREADING = false;
        try {
            // With threading off, only the result line comes back.
            assertEquals(List.of("locate: done"), runAndWait("/lostcities locate", 1));
            assertEquals(List.of("map: done"), runAndWait("/lostcities map", 1));
        } finally {
            MultithreadingConfig.ENABLE_NOISE_THREADING = MultithreadingConfig.ENABLE_BUILDING_THREADING = MultithreadingConfig.ENABLE_CACHE_THREADING = true;
        }
    }

    @Test
    void configGuardKeepsTheSelectedProfileAndCityStylesAreConcurrent() throws Exception {
        StandInServer.get();
        // The overworld resolves to the default profile, while SELECTED_PROFILE keeps "<CHECK>"
        // and the custom JSON stays empty.
        assertEquals("default", Config.getProfileForDimension(Level.f_46428_));
        assertEquals("<CHECK>", Config.SELECTED_PROFILE.get());
        assertEquals("", Config.SELECTED_CUSTOM_JSON.get());

        // The field is read by reflection, with access forced, because it is not reachable from
        // the test.
        Field styles = City.class.getDeclaredField("CITY_STYLE_MAP");
        styles.setAccessible(true);
        assertTrue(styles.get(null) instanceof ConcurrentHashMap);
        // Not empty, so city styles were loaded into the concurrent map.
        assertFalse(((ConcurrentHashMap<?, ?>) styles.get(null)).isEmpty());
    }

    @Test
    void errorReportsAreSwallowedWithoutAServerAndPassThroughWithOne() throws Exception {
        MinecraftServer server = StandInServer.get();
        LogCapture capture = LogCapture.attach();
        try {
            ErrorLogger.report("with server");
            // Clears the current server for one report. The finally block restores it so later
            // tests still find a server.
            ServerLifecycleHooks.setCurrentServer(null);
            ErrorLogger.report("without server");
            // Exactly two lines: the report made with a server is unchanged, and the one made
            // without a server carries a prefix.
            assertEquals(List.of("with server", "[LC2H-FIX] without server"), capture.messages);
        } finally {
            ServerLifecycleHooks.setCurrentServer(server);
            capture.detach();
        }
    }

    @Test
    void buildingInfoIsPrecomputedUnderTheKeysOwnDimensionAndChunk() throws Exception {
        StandInServer.get();
        ResourceKey<Level> nether = new ResourceKey<>(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "the_nether"));
        // x is 20000 plus a time-based part, between -79999 and 119999, so each run asks for a
        // chunk that is unlikely to be stored already.
        int x = 20000 + (int) (System.nanoTime() % 100000);
        new CityPlan().analyze(new Object(), new ChunkCoord(nether, x, 81));
        long deadline = System.currentTimeMillis() + 3000L;
        PrecomputedData data = null;
        while (data == null && System.currentTimeMillis() < deadline) {
            // Looked up under the bare name "the_nether", not under the namespaced key.
            data = PrecomputedDataSpillStore.get(org.galderen.lc2h.util.ChunkCoord.of("the_nether", x, 81));
            Thread.sleep(20);
        }
        assertNotNull(data);
        // The stored city style is "the_nether", the dimension the key named.
        assertEquals("the_nether", data.buildingData.cityStyle);

        // A key whose fields can't be read but whose text names its chunk gets that chunk.
        Object named = new Object() {
            @Override
            public String toString() {
                return "ChunkCoord[dimension=overworld, chunkX=" + x + ", chunkZ=83]";
            }
        };
        // This prefetch must take the chunk from the key's text, overworld (x, 83), and store data
        // for it.
        BuildingInfoOptimizer.prefetchGetBuildingInfo(named, new Object());
        deadline = System.currentTimeMillis() + 3000L;
        while (PrecomputedDataSpillStore.get(org.galderen.lc2h.util.ChunkCoord.of("overworld", x, 83)) == null && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertNotNull(PrecomputedDataSpillStore.get(org.galderen.lc2h.util.ChunkCoord.of("overworld", x, 83)));
    }
}
