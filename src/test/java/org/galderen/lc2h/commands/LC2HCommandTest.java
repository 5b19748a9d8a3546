/*
 * Drives the /lc2h command tree through StandInServer's run helper. A player from dev() or a null
 * sender issues each command, and the test checks the reply lines. It also checks what each
 * command changes in static config, in ThreadPoolManager, in the telemetry service, in the spill
 * store and in the file config/multithreaded_config.json. Tests that change shared settings put
 * them back at the end, because the static fields and that file outlive each test.
 */
package org.galderen.lc2h.commands;

import static org.galderen.lc2h.StandInServer.dev;
import static org.galderen.lc2h.StandInServer.run;
import static org.galderen.lc2h.StandInServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.telemetry.TelemetryService;
import org.galderen.lc2h.util.ChunkCoord;
import org.junit.jupiter.api.Test;

class LC2HCommandTest {
    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path CONFIG = Path.of("config", "multithreaded_config.json");

    /**
     * Reads and parses the file again on every call, so each assertion sees what the last command
     * wrote. It throws if the file does not exist.
     */
    private static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    @Test
    void statsShowTheTelemetrySummaryAndJson() throws Exception {
        // Polls every 50 ms until the telemetry service has published a snapshot, because the
        // summary line is built from one.
        dev();
        while (TelemetryService.latest() == null) Thread.sleep(50);
        // A bare /lc2h prints one line: queue size, background count, then four per-second rates.
        assertTrue(text(run(dev(), "/lc2h")).matches("\\[LC2H\\] Q:\\d+ BG:\\d+ sub/s:[\\d.]+ exe/s:[\\d.]+ drop/s:[\\d.]+ bg/s:[\\d.]+"));
        JsonObject json = JsonParser.parseString(text(run(dev(), "/lc2h stats json"))).getAsJsonObject();
        assertTrue(json.has("submitted") && json.has("execRate"));
    }

    @Test
    void hudIsPlayerOnlyAndSendsTheActionBarUntilTurnedOff() throws Exception {
        // A null sender stands for a non-player source, so the HUD refuses. run also accepts the
        // line without a leading slash.
        assertEquals(List.of("[HUD] Player-only command"), run(null, "lc2h hud on"));

        ServerPlayer player = dev();
        List<String> received = new CopyOnWriteArrayList<>();
        // Captures what is sent to this player. The finally block points the output back at
        // System.out.
        player.setOutput(received::add);
        try {
            assertEquals(List.of("[HUD] Live HUD ENABLED"), run(player, "/lc2h hud"));
            // Allows up to 3 s for the first periodic action-bar message.
            long deadline = System.currentTimeMillis() + 3000L;
            while (received.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // The bar is twelve cells, each either full or empty.
            assertTrue(received.get(0).matches("\\[Action bar\\] FG:\\d+ BG:\\d+ [█░]{12} DupCache:\\d+ DupSched:\\d+"), received.get(0));

            assertEquals(List.of("[HUD] Live HUD DISABLED"), run(player, "/lc2h hud off"));
            // The 300 ms pause lets a message already in flight arrive before the list is cleared.
            // After that, a 1.5 s window must bring no action-bar message.
            Thread.sleep(300);
            received.clear();
            Thread.sleep(1500);
            assertTrue(received.stream().noneMatch(m -> m.startsWith("[Action bar]")), received.toString());
        } finally {
            player.setOutput(System.out::println);
        }
    }

    @Test
    void powerProfilesResizePoolsAndAreSavedForTheNextStart() throws Exception {
        String boost = text(run(dev(), "/lc2h power boost"));
        assertTrue(boost.startsWith("[Power] Boost mode applied") && boost.contains("Profile: Boost"), boost);
        assertEquals(MultithreadingConfig.PowerProfile.BOOST, ThreadPoolManager.getPowerProfile());
        // The chosen profile is persisted under powerProfile in the JSON file.
        assertEquals("BOOST", savedConfig().get("powerProfile").getAsString());

        // conserve with lock is stored in the file as permaLowPower=true.
        assertTrue(text(run(dev(), "/lc2h power conserve lock")).contains("Locked: YES"));
        assertTrue(savedConfig().get("permaLowPower").getAsBoolean());
        // The in-memory profile is set to BALANCED before reloading. Getting CONSERVE and the lock
        // back therefore proves they come from the file.
        MultithreadingConfig.POWER_PROFILE = MultithreadingConfig.PowerProfile.BALANCED;
        MultithreadingConfig.loadPermaConfig();
        assertEquals(MultithreadingConfig.PowerProfile.CONSERVE, MultithreadingConfig.POWER_PROFILE);
        assertTrue(MultithreadingConfig.POWER_PROFILE_LOCKED);

        // reset returns to the balanced profile and writes the lock as false.
        assertTrue(text(run(dev(), "/lc2h power reset")).startsWith("[Power] Reverted to balanced profile"));
        assertEquals(MultithreadingConfig.PowerProfile.BALANCED, ThreadPoolManager.getPowerProfile());
        assertFalse(savedConfig().get("powerProfileLocked").getAsBoolean());
        assertTrue(text(run(dev(), "/lc2h power status")).contains("Profile: Balanced"));
    }

    @Test
    void cacheCommandsAndSpillInfoOnAnEmptyAndAFilledStore() throws Exception {
        assertTrue(text(run(dev(), "/lc2h cache stats")).contains("Cache Dashboard"));
        assertEquals(List.of("[Cache] In-memory caches flushed"), run(dev(), "/lc2h cache flush"));
        assertEquals(List.of("[Cache] Swept caches within r=4"), run(dev(), "/lc2h cache sweep 4"));
        assertEquals(List.of("[Cache] Player-only command"), run(null, "lc2h cache sweep 4"));
        // The sweep radius argument is bounded at 32, and the command parser rejects 33 with its
        // own message.
        assertEquals(List.of("Integer must not be more than 32, found 33"), run(dev(), "/lc2h cache sweep 33"));

        // Wiping first makes the following info report zero files, whatever earlier tests spilled.
        assertEquals(List.of("[Cache] Disk spill cache wiped"), run(dev(), "/lc2h cache spill wipe"));
        assertTrue(text(run(dev(), "/lc2h cache spill info")).endsWith("(files=0, size=0 B)"));
        // One entry for chunk (90,90) with empty noise arrays. It is written out in the
        // background, hence the pause that follows.
        PrecomputedDataSpillStore.put(ChunkCoord.of("overworld", 90, 90), new PrecomputedData(
            new PrecomputedData.NoiseData(PrecomputedData.EMPTY_NOISE, PrecomputedData.EMPTY_NOISE, 64),
            new PrecomputedData.BuildingData(0, false, "", new PrecomputedData.HeightData(0, 256, 64)),
            new PrecomputedData.CacheData()));
        Thread.sleep(300);
        // Exactly one file, with a size shown in KB such as 4.2 KB.
        assertTrue(text(run(dev(), "/lc2h cache spill info")).matches(".*\\(files=1, size=4\\.\\d KB\\)"));
    }

    @Test
    void c2meAndSchedulerCommandsReport() throws Exception {
        String c2me = text(run(dev(), "/lc2h c2me status"));
        // With no C2ME present, detection reports None with a dash for the version.
        assertTrue(c2me.contains("C2ME Bridge") && c2me.contains("Detected: None v-"), c2me);
        assertTrue(text(run(dev(), "/lc2h scheduler stats")).contains("Scheduler Stats"));
        assertTrue(text(run(dev(), "/lc2h scheduler compact")).startsWith("[Scheduler] Compacted queues. PQ "));
        assertTrue(text(run(dev(), "/lc2h scheduler reset")).startsWith("[Scheduler] No-op reset"));
    }

    @Test
    void backgroundThresholdIsBoundedAndSavedWithTheFilesOtherTuning() throws Exception {
        // dev() is called first so the server is running before the file is edited.
        dev();
        // Keeps the keys already in the file and adds surfaceHeightBand=12. That setting is
        // unrelated to bgthreshold and must survive the save.
        JsonObject tuned = Files.exists(CONFIG) ? savedConfig() : new JsonObject();
        tuned.addProperty("surfaceHeightBand", 12);
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, tuned.toString());
        // Loads the edited file so the in-memory band is 12 before the command saves.
        MultithreadingConfig.loadPermaConfig();

        assertEquals(List.of("[Config] Set bgThreshold=0.25"), run(dev(), "/lc2h config set bgthreshold 0.25"));
        assertEquals(0.25, savedConfig().get("bgThreshold").getAsDouble());
        // Saving bgThreshold rewrote the file without dropping the other tuning value.
        assertEquals(12, savedConfig().get("surfaceHeightBand").getAsInt());
        // The threshold argument is bounded at 1.0.
        assertEquals(List.of("Double must not be more than 1.0, found 1.5"), run(dev(), "/lc2h config set bgthreshold 1.5"));
        assertTrue(text(run(dev(), "/lc2h config show")).endsWith("bgThreshold=0.25"));
        // Puts the band back to 6 in memory and the threshold back to 0.5. The threshold goes
        // through the command so the restored value is saved as well.
        MultithreadingConfig.SURFACE_HEIGHT_BAND = 6;
        run(dev(), "/lc2h config set bgthreshold 0.5");
    }

    @Test
    void unknownOrIncompleteCommandsAreRefused() throws Exception {
        assertEquals(List.of("Unknown or incomplete command: lc2h nope"), run(dev(), "/lc2h nope"));
        assertEquals(List.of("Unknown or incomplete command: lc2h config set"), run(dev(), "/lc2h config set"));
    }
}
