/*
 * Holds the multithreading settings as mutable static fields, saves the power profile and a few
 * tuning values to a JSON file, and works out default thread counts when the class initializes.
 * The static block runs after every field initializer. It loads the saved JSON, then sizes the
 * noise, building and cache pools from the processor count, and system properties can override
 * each size. loadConfig re-applies system properties later, while disableAllThreading and
 * enableSafeMode overwrite fields in place; none of the fields is volatile or synchronized.
 */
package org.galderen.lc2h.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.galderen.lc2h.logging.LCLogger;

public class MultithreadingConfig {

    public static boolean ENABLE_CITY_CHUNK_SPAWN_PROTECTION = true;
    public static boolean ENABLE_ASYNC_DOUBLE_BLOCK_BATCHER = true;
    public static boolean ENABLE_GENERATION_PLAN_DEFER = false;

    public enum PowerProfile { BALANCED, BOOST, CONSERVE }
    public static PowerProfile POWER_PROFILE = PowerProfile.BALANCED;
    /**
     * Together with POWER_PROFILE this decides the two PERMA flags, which are recomputed from
     * profile and lock rather than read as inputs on save.
     */
    public static boolean POWER_PROFILE_LOCKED = false;
    public static boolean PERMA_MAX_POWER = false;
    public static boolean PERMA_LOW_POWER = false;
    /**
     * Relative path, so the file resolves against the process working directory.
     */
    private static final String CONFIG_FILE = "config" + File.separator + "multithreaded_config.json";

    public static int SURFACE_HEIGHT_BAND = 6; // Vertical tolerance for surface finder
    public static int FOOTPRINT_RESERVATION_TICKS = 40; // Reservation TTL in ticks

    /**
     * Writes the current profile, lock and tuning values as one JSON object, replacing the file;
     * any I/O or serialization failure is logged and swallowed.
     */
    public static void savePermaConfig() {
        try {
            JsonObject obj = new JsonObject();
            // The PERMA flags are recomputed first so the legacy keys written below always agree
            // with profile and lock; for example, BOOST while unlocked saves permaMaxPower as
            // false.
            PERMA_MAX_POWER = POWER_PROFILE == PowerProfile.BOOST && POWER_PROFILE_LOCKED;
            PERMA_LOW_POWER = POWER_PROFILE == PowerProfile.CONSERVE && POWER_PROFILE_LOCKED;
            obj.addProperty("permaMaxPower", PERMA_MAX_POWER);
            obj.addProperty("permaLowPower", PERMA_LOW_POWER);
            obj.addProperty("powerProfile", POWER_PROFILE.name());
            obj.addProperty("powerProfileLocked", POWER_PROFILE_LOCKED);
            obj.addProperty("warnSingleplayer", WARN_SINGLEPLAYER);
            obj.addProperty("batchSize", BATCH_SIZE);
            obj.addProperty("bgThreshold", BACKGROUND_SCORE_THRESHOLD);
            obj.addProperty("planDefer", ENABLE_GENERATION_PLAN_DEFER);
            obj.addProperty("surfaceHeightBand", SURFACE_HEIGHT_BAND);
            obj.addProperty("reservationTtlTicks", FOOTPRINT_RESERVATION_TICKS);
            File f = new File(CONFIG_FILE);
            File parent = f.getParentFile();
            // The mkdirs result is ignored; if the directory still does not exist, the FileWriter
            // below throws and the outer catch logs it.
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(f)) {
                new Gson().toJson(obj, writer);
            }
        } catch (Exception e) {
            LCLogger.warn("Failed to save perma config: " + e.getMessage());
        }
    }

    /**
     * Reads the JSON file if it exists; a missing file returns at once and keeps every current
     * value. Each key is optional and is applied only when present.
     */
    public static void loadPermaConfig() {
        try {
            File f = new File(CONFIG_FILE);
            if (!f.exists()) return;
            try (FileReader reader = new FileReader(f)) {
                JsonObject obj = new Gson().fromJson(reader, JsonObject.class);
                // Profile state is reset before reading, so a file without profile keys, or one
                // that Gson parses to null such as an empty file, yields BALANCED and unlocked.
                POWER_PROFILE = PowerProfile.BALANCED;
                POWER_PROFILE_LOCKED = false;
                PERMA_MAX_POWER = false;
                PERMA_LOW_POWER = false;
                if (obj != null && obj.has("powerProfile")) {
                    // The name is uppercased so a lowercase value like boost still matches; an
                    // unknown name throws inside the try and leaves BALANCED.
                    try { POWER_PROFILE = PowerProfile.valueOf(obj.get("powerProfile").getAsString().toUpperCase()); } catch (Throwable ignored) {}
                }
                if (obj != null && obj.has("powerProfileLocked")) {
                    try { POWER_PROFILE_LOCKED = obj.get("powerProfileLocked").getAsBoolean(); } catch (Throwable ignored) {}
                }
                // The legacy perma keys count only when no powerProfile key is present; if both
                // are true, permaLowPower is applied second and CONSERVE wins.
                if (obj != null && obj.has("permaMaxPower") && !obj.has("powerProfile")) {
                    try {
                        if (obj.get("permaMaxPower").getAsBoolean()) {
                            POWER_PROFILE = PowerProfile.BOOST;
                            POWER_PROFILE_LOCKED = true;
                        }
                    } catch (Throwable ignored) {}
                }
                if (obj != null && obj.has("permaLowPower") && !obj.has("powerProfile")) {
                    try {
                        if (obj.get("permaLowPower").getAsBoolean()) {
                            POWER_PROFILE = PowerProfile.CONSERVE;
                            POWER_PROFILE_LOCKED = true;
                        }
                    } catch (Throwable ignored) {}
                }
                PERMA_MAX_POWER = POWER_PROFILE == PowerProfile.BOOST && POWER_PROFILE_LOCKED;
                PERMA_LOW_POWER = POWER_PROFILE == PowerProfile.CONSERVE && POWER_PROFILE_LOCKED;
                // Unlike the neighbouring keys, these two reads have no inner try, so a value of
                // the wrong type throws to the outer catch and every key after it stays unread.
                if (obj != null && obj.has("warnSingleplayer")) {
                    WARN_SINGLEPLAYER = obj.get("warnSingleplayer").getAsBoolean();
                }
                if (obj != null && obj.has("batchSize")) {
                    BATCH_SIZE = obj.get("batchSize").getAsInt();
                }
                if (obj != null && obj.has("bgThreshold")) {
                    try {
                        double v = obj.get("bgThreshold").getAsDouble();
                        // Clamped to 0..1, so 1.4 becomes 1.0.
                        if (v < 0.0) v = 0.0; if (v > 1.0) v = 1.0;
                        BACKGROUND_SCORE_THRESHOLD = v;
                    } catch (Throwable ignored) {}
                }
                if (obj != null && obj.has("surfaceHeightBand")) {
                    try {
                        int v = obj.get("surfaceHeightBand").getAsInt();
                        // Clamped to 4..20, so 2 becomes 4 and 30 becomes 20.
                        if (v < 4) v = 4; if (v > 20) v = 20;
                        SURFACE_HEIGHT_BAND = v;
                    } catch (Throwable ignored) {}
                }
                if (obj != null && obj.has("reservationTtlTicks")) {
                    try {
                        int v = obj.get("reservationTtlTicks").getAsInt();
                        // Clamped to 1..200 ticks.
                        if (v < 1) v = 1; if (v > 200) v = 200;
                        FOOTPRINT_RESERVATION_TICKS = v;
                    } catch (Throwable ignored) {}
                }
                if (obj != null && obj.has("planDefer")) {
                    try { ENABLE_GENERATION_PLAN_DEFER = obj.get("planDefer").getAsBoolean(); } catch (Throwable ignored) {}
                }
            }
        } catch (Exception e) {
            LCLogger.warn("Failed to load perma config: " + e.getMessage());
        }
    }

    public static boolean ENABLE_NOISE_THREADING = true;
    public static boolean ENABLE_BUILDING_THREADING = true;
    public static boolean ENABLE_CACHE_THREADING = true;
    public static boolean ENABLE_PRECOMPUTATION = true;
    public static boolean USE_LOGICAL_CORES = true;
    public static int OVERRIDE_CORE_COUNT = 0;
    public static boolean WARN_SINGLEPLAYER = false;
    public static int NOISE_THREAD_COUNT;
    public static int BUILDING_THREAD_COUNT;
    public static int CACHE_THREAD_COUNT;

    public static int PRECOMPUTE_RADIUS = 2;
    public static double BACKGROUND_SCORE_THRESHOLD = 0.5;

    public static int MAX_CACHE_SIZE = 10000;
    public static int CLEANUP_INTERVAL_SECONDS = 60;

    public static int MAX_ASYNC_FAILURES = 8;

    public static int BATCH_SIZE = 20;
    public static enum AggregationStrategy { MAX, SUM, WEIGHTED }
    public static AggregationStrategy AGGREGATION_STRATEGY = AggregationStrategy.MAX;
    public static boolean AUTO_FALLBACK_ON_ERROR = true;
    public static boolean ENABLE_CACHE_STATS_LOGGING = true;
    public static boolean ENABLE_PERFORMANCE_MONITORING = false;

    static {
        // The saved profile is read first, so a locked conserve profile gets its defaults below.
        loadPermaConfig();
        // This block comes after every field declaration, so their initializers have already run;
        // if it came before them, an initializer such as BATCH_SIZE = 20 would overwrite the value
        // just loaded.
        int cores = Runtime.getRuntime().availableProcessors();
        int reportedCores = cores;
        if (!USE_LOGICAL_CORES) {
            // Without logical cores the count is halved, so 16 becomes 8, and it never drops below
            // 1.
            reportedCores = Math.max(1, cores / 2);
        }
        // Advanced defaults when properties are not supplied:
        // - Default to a quarter of cores in conserve mode, otherwise half
        // - Bias toward noise threads, leaving buffer for building/cache work
        int defaultTotal = PERMA_LOW_POWER ? Math.max(1, reportedCores / 4) : Math.max(1, reportedCores / 2);
        // Example with 16 cores: defaultTotal is 8, noise is round(4.4)=4, building is
        // round(2.4)=2 and cache is 8-4-2=2. In conserve mode defaultTotal is 4, giving 2, 1 and
        // 1. Each count is floored at 1, so on one core all three are 1.
        int noise = Math.max(1, (int) Math.round(defaultTotal * 0.55));
        int building = Math.max(1, (int) Math.round(defaultTotal * 0.30));
        int cache = Math.max(1, defaultTotal - noise - building);
        // Give building one extra thread, capped below the total when possible
        int defaultBuilding = Math.max(1, Math.min(building + 1, Math.max(1, defaultTotal - 1)));
        // Integer.getInteger returns the default when the property is absent or is not a valid
        // integer.
        NOISE_THREAD_COUNT = Integer.getInteger("lc.noise.threads", noise);
        BUILDING_THREAD_COUNT = Integer.getInteger("lc.building.threads", defaultBuilding);
        CACHE_THREAD_COUNT = Integer.getInteger("lc.cache.threads", cache);
    }

    /**
     * Re-applies system properties on top of the current values; the cache thread count is not
     * reread here. Integer.parseInt throws on a malformed value, which jumps to the catch and
     * skips every property after it, while values already applied stay.
     */
    public static void loadConfig() {
        try {
            String noiseThreads = System.getProperty("lc.noise.threads");
            if (noiseThreads != null) NOISE_THREAD_COUNT = Integer.parseInt(noiseThreads);

            String buildingThreads = System.getProperty("lc.building.threads");
            if (buildingThreads != null) BUILDING_THREAD_COUNT = Integer.parseInt(buildingThreads);

            String precomputeRadius = System.getProperty("lc.precompute.radius");
            if (precomputeRadius != null) PRECOMPUTE_RADIUS = Integer.parseInt(precomputeRadius);

            String batchSize = System.getProperty("lc.batch.size");
            if (batchSize != null) BATCH_SIZE = Integer.parseInt(batchSize);

            String enableThreading = System.getProperty("lc.threading.enabled");
            // Only the literal false, in any letter case, disables threading; any other value is
            // ignored.
            if (enableThreading != null && "false".equalsIgnoreCase(enableThreading)) {
                disableAllThreading();
            }
            String planDefer = System.getProperty("lc.plan.defer");
            // Overrides the planDefer value read from the JSON file; Boolean.parseBoolean treats
            // anything other than true as false.
            if (planDefer != null) ENABLE_GENERATION_PLAN_DEFER = Boolean.parseBoolean(planDefer);

            LCLogger.info("Config loaded - Noise threads: " + NOISE_THREAD_COUNT +
                       ", Building threads: " + BUILDING_THREAD_COUNT +
                       ", Cache threads: " + CACHE_THREAD_COUNT);
        } catch (Exception e) {
            LCLogger.warn("Failed to load config, using defaults: " + e.getMessage());
        }
    }

    /**
     * This also clears ENABLE_PRECOMPUTATION, which isThreadingEnabled does not check; thread
     * counts are left as they are.
     */
    public static void disableAllThreading() {
        ENABLE_NOISE_THREADING = false;
        ENABLE_BUILDING_THREADING = false;
        ENABLE_CACHE_THREADING = false;
        ENABLE_PRECOMPUTATION = false;
        LCLogger.info("All threading disabled via config");
    }

    /**
     * Shrinks the pools and the failure tolerance but leaves the enable flags alone, so it does
     * not turn threading back on after disableAllThreading.
     */
    public static void enableSafeMode() {
        NOISE_THREAD_COUNT = 1;
        BUILDING_THREAD_COUNT = 1;
        CACHE_THREAD_COUNT = 1;
        PRECOMPUTE_RADIUS = 1;
        MAX_ASYNC_FAILURES = 3;
        AUTO_FALLBACK_ON_ERROR = true;
        LCLogger.info("Safe mode enabled - reduced thread counts and aggressive fallback");
    }

    /**
     * True if any of the three pool flags is set; ENABLE_PRECOMPUTATION on its own does not count.
     */
    public static boolean isThreadingEnabled() {
        return ENABLE_NOISE_THREADING || ENABLE_BUILDING_THREADING || ENABLE_CACHE_THREADING;
    }
}
