/*
 * Keeps three task pools, Noise, Building and Cache, as static state, sizes them from the core
 * count, recent CPU load and a power profile, and routes callers' work into them. The
 * power-profile setters update the mode flags, rebuild the pools through resizePools once any
 * exist, then write the profile back into MultithreadingConfig and save it. Each submit or supply
 * method wraps the work in an AsyncTask, counts it in that pool's stats and, when the pooled run
 * fails, reports the cause to the pool's error handler and runs the work once more on the
 * completing thread. Work runs inline on the caller when enabled is false, the pool's scheduler is
 * null or its handler reports it health-disabled, so calls made before initialize, after
 * shutdownNow or during maybeRetryEnable's rebuild still complete. Optional keyed monitors make
 * tasks that share a lock key run one at a time.
 */
package org.galderen.lc2h.core.threading;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.integration.c2me.C2MECompat;
import org.galderen.lc2h.logging.LCLogger;

public class ThreadPoolManager {

    /**
     * Always written together with maxPowerMode, so after any profile change at most one of the
     * two is true: CONSERVE sets this one and BALANCED clears both. resizePools and
     * tuneSchedulerParameters branch on it.
     */
    private static volatile boolean lowPowerMode = false;
    /**
     * Stays BALANCED until initialize copies the saved profile from MultithreadingConfig;
     * setPowerProfileInternal compares against it to decide whether to log, then replaces it.
     */
    private static MultithreadingConfig.PowerProfile powerProfile = MultithreadingConfig.PowerProfile.BALANCED;
    public static boolean isLowPowerMode() {
        return lowPowerMode;
    }

    /**
     * Passes lock=false explicitly, so switching the mode this way also clears a stored profile
     * lock.
     */
    public static void setLowPowerMode(boolean enable) {
        setLowPowerMode(enable, false);
    }

    /**
     * Disabling goes to BOOST when maxPowerMode is set, so from CONSERVE setLowPowerMode(false)
     * lands on BALANCED while from BOOST it keeps BOOST. Boolean.valueOf selects the Boolean
     * overload with a non-null value, so the lock given here replaces the stored one.
     */
    public static void setLowPowerMode(boolean enable, boolean lock) {
        if (enable) {
            setPowerProfile(MultithreadingConfig.PowerProfile.CONSERVE, Boolean.valueOf(lock));
        } else if (maxPowerMode) {
            setPowerProfile(MultithreadingConfig.PowerProfile.BOOST, Boolean.valueOf(lock));
        } else {
            setPowerProfile(MultithreadingConfig.PowerProfile.BALANCED, Boolean.valueOf(lock));
        }
    }

    public static MultithreadingConfig.PowerProfile getPowerProfile() {
        return powerProfile;
    }

    /**
     * The primitive lock is boxed to a non-null Boolean, so this overload always replaces the
     * stored lock.
     */
    public static void setPowerProfile(MultithreadingConfig.PowerProfile profile, boolean lock) {
        setPowerProfileInternal(profile, lock, false);
    }

    /**
     * A null lockOverride keeps the value currently in MultithreadingConfig.POWER_PROFILE_LOCKED;
     * a non-null one replaces it.
     */
    public static void setPowerProfile(MultithreadingConfig.PowerProfile profile, Boolean lockOverride) {
        setPowerProfileInternal(profile, lockOverride, false);
    }

    /**
     * Shared by every public setter and by initialize, which passes skipSave=true. A null profile
     * is treated as BALANCED.
     */
    private static void setPowerProfileInternal(MultithreadingConfig.PowerProfile profile, Boolean lockOverride, boolean skipSave) {
        MultithreadingConfig.PowerProfile target = profile == null ? MultithreadingConfig.PowerProfile.BALANCED : profile;
        boolean lock = lockOverride != null ? lockOverride : MultithreadingConfig.POWER_PROFILE_LOCKED;
        // Both change tests run before powerProfile and the config lock are overwritten below;
        // computed afterwards they would always be false and the closing log line would never
        // appear.
        boolean profileChanged = powerProfile != target;
        boolean lockChanged = lock != MultithreadingConfig.POWER_PROFILE_LOCKED;
        powerProfile = target;
        // BOOST sets maxPowerMode, CONSERVE sets lowPowerMode and every other profile clears both.
        // The flags are written before resizePools so the new sizes follow the new profile.
        switch (target) {
            case BOOST -> {
                lowPowerMode = false;
                maxPowerMode = true;
            }
            case CONSERVE -> {
                maxPowerMode = false;
                lowPowerMode = true;
            }
            default -> {
                maxPowerMode = false;
                lowPowerMode = false;
            }
        }
        // Before initialize all three schedulers are null, so an early profile change only updates
        // flags and config and creates no pools.
        if (noiseScheduler != null || buildingScheduler != null || cacheScheduler != null) {
            resizePools();
        }

        // The profile and lock are mirrored into MultithreadingConfig, where initialize reads them
        // back after loadPermaConfig.
        MultithreadingConfig.POWER_PROFILE = powerProfile;
        MultithreadingConfig.POWER_PROFILE_LOCKED = lock;
        // The PERMA flags are true only for a locked BOOST or a locked CONSERVE; an unlocked
        // profile clears both. PERMA_LOW_POWER also brings in the quarter-core cap in resizePools.
        MultithreadingConfig.PERMA_MAX_POWER = (powerProfile == MultithreadingConfig.PowerProfile.BOOST) && lock;
        MultithreadingConfig.PERMA_LOW_POWER = (powerProfile == MultithreadingConfig.PowerProfile.CONSERVE) && lock;
        // Only initialize skips the save, as it has just loaded these same values.
        if (!skipSave) {
            MultithreadingConfig.savePermaConfig();
        }
        // Setting the same profile and lock again logs nothing, e.g. repeated
        // setLowPowerMode(true) calls once the lock is already false.
        if (profileChanged || lockChanged) {
            LCLogger.info("[LC2H] Power profile set to " + powerProfile + (lock ? " (locked)" : ""));
        }
    }

    /**
     * Only stored and read here; nothing in this class changes behaviour on it.
     */
    private static volatile boolean liveStats = false;

    public static boolean isLiveStats() {
        return liveStats;
    }

    public static void setLiveStats(boolean enable) {
        liveStats = enable;
    }

    /**
     * Must run before pooled execution: it loads the saved config, sets the mode flags from the
     * profile, builds the three schedulers from the configured thread counts, re-enables
     * submission and finally reapplies the profile, which resizes the pools. maybeRetryEnable also
     * calls it after nulling the schedulers.
     */
    public static void initialize() {
        try {
            // Any failure of the compatibility setup, an Error included, is dropped so pool
            // creation still proceeds.
            C2MECompat.setupCompatibility();
        } catch (Throwable ignored) {

        }

        // Loading comes first because the profile and the thread counts read next both come from
        // MultithreadingConfig.
        MultithreadingConfig.loadPermaConfig();
        powerProfile = MultithreadingConfig.POWER_PROFILE;
        boolean locked = MultithreadingConfig.POWER_PROFILE_LOCKED;
        if (powerProfile == MultithreadingConfig.PowerProfile.CONSERVE) {
            lowPowerMode = true;
            maxPowerMode = false;
            LCLogger.info("Low power mode ENABLED from config" + (locked ? " (locked)" : ""));
        } else if (powerProfile == MultithreadingConfig.PowerProfile.BOOST) {
            maxPowerMode = true;
            lowPowerMode = false;
            LCLogger.info("Max power mode ENABLED from config" + (locked ? " (locked)" : ""));
        } else {
            lowPowerMode = false;
            maxPowerMode = false;
        }

        // The counts are taken from config as given; cores only feeds the log text and the
        // overload warning below, and logicMsg is descriptive text only.
        int cores = Runtime.getRuntime().availableProcessors();
        int noiseThreads = MultithreadingConfig.NOISE_THREAD_COUNT;
        int buildingThreads = MultithreadingConfig.BUILDING_THREAD_COUNT;
        int cacheThreads = MultithreadingConfig.CACHE_THREAD_COUNT;

        String logicMsg;
        if (cores <= 4) {
            logicMsg = "<=4 cores: leaving 1-2 free, using " + noiseThreads + "/" + buildingThreads + "/" + cacheThreads + ".";
        } else {
            logicMsg = ">4 cores: using half for noise, quarter for building, eighth for cache.";
        }

        LCLogger.infoBox("Thread Pools Init", new String[]{
            "System cores: " + cores,
            "Noise threads: " + noiseThreads,
            "Building threads: " + buildingThreads,
            "Cache threads: " + cacheThreads,
            "Total threads: " + (noiseThreads + buildingThreads + cacheThreads),
            "Logic: " + logicMsg,
            "(Override with -Dlc.noise.threads=N, etc.)"});

        // Each scheduler gets the same number for both size arguments, and its failure callback
        // feeds that pool's own error handler.
        noiseScheduler = new AsyncTaskScheduler("Noise", noiseThreads, noiseThreads,
            noiseErrorHandler::markTaskFailure);

        buildingScheduler = new AsyncTaskScheduler("Building", buildingThreads, buildingThreads,
            buildingErrorHandler::markTaskFailure);

        cacheScheduler = new AsyncTaskScheduler("Cache", cacheThreads, cacheThreads,
            cacheErrorHandler::markTaskFailure);

        int totalThreads = noiseThreads + buildingThreads + cacheThreads;
        // Warns when the total reaches cores minus one or exceeds half the cores plus one. With 8
        // cores and 4/2/1 threads the total 7 meets max(1, 7) and exceeds 5, so it warns; with 16
        // cores the same 7 stays under 15 and 9, so it does not. The pools exist either way.
        if (totalThreads >= Math.max(1, cores - 1) || totalThreads > (cores / 2) + 1) {
            LCLogger.warn("[LC2H] WARNING: Configured thread count (" + totalThreads + ") may overload system cores (" + cores + "). Consider reducing thread counts in config or via JVM args.");
        }

        LCLogger.info("Thread Pool Manager initialized");
        LCLogger.info("System cores detected: " + cores);
        LCLogger.info("Noise scheduler: " + noiseThreads + " threads");
        LCLogger.info("Building scheduler: " + buildingThreads + " threads");
        LCLogger.info("Cache scheduler: " + cacheThreads + " threads");
        // A server started after shutdownNow() in the same process uses the new pools again.
        enabled.set(true);

        // The schedulers now exist, so this call runs resizePools and may replace the pools just
        // built with sizes derived from cores and load. On the first run lastTotalThreads is 0,
        // diffPercent is 100 and the hysteresis cannot suppress it.
        setPowerProfileInternal(powerProfile, locked, true);
    }

    public static int getSystemCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Sums the configured sizes of whichever schedulers exist; 0 before initialize or while
     * maybeRetryEnable has them nulled.
     */
    public static int getTotalThreads() {
        return (noiseScheduler != null ? noiseScheduler.getConfiguredThreads() : 0) +
               (buildingScheduler != null ? buildingScheduler.getConfiguredThreads() : 0) +
               (cacheScheduler != null ? cacheScheduler.getConfiguredThreads() : 0);
    }

    /**
     * Counterpart of lowPowerMode, set only by BOOST; it selects the 50/30 split in resizePools
     * and lifts the default cap.
     */
    private static volatile boolean maxPowerMode = false;

    /**
     * resizePools compares the averaged load with these fractions: above 0.70 it uses the
     * high-load split, above 0.40 the medium split, otherwise the balanced one; a load of at least
     * 0.70 also drives the warning.
     */
    private static final double HIGH_LOAD_THRESHOLD = 0.70;
    private static final double MEDIUM_LOAD_THRESHOLD = 0.40;
    /**
     * Hysteresis: a resize that changes the total by less than 20 percent within 30 seconds of the
     * last applied one is skipped. lastTotalThreads of 0 means no resize has been applied yet.
     */
    private static final long RESIZE_COOLDOWN_MS = 30000;
    private static final int RESIZE_THRESHOLD_PERCENT = 20;
    private static volatile long lastResizeTime = 0;
    private static volatile int lastTotalThreads = 0;

    /**
     * Circular buffer of the last five valid load samples; cpuSampleIdx is the next slot to
     * overwrite and cpuSampleCount grows to five and stays there.
     */
    private static final int CPU_SAMPLE_WINDOW = 5;
    private static final double[] cpuSamples = new double[CPU_SAMPLE_WINDOW];
    private static int cpuSampleIdx = 0;
    private static int cpuSampleCount = 0;
    /**
     * loadWarningActive is the current warning state; warningStateChange holds a transition not
     * yet taken by takeWarningStateChange.
     */
    private static volatile boolean loadWarningActive = false;
    private static volatile int warningStateChange = 0;

    /**
     * Fetched once; getSystemCpuLoad only gets readings when this is the com.sun.management
     * subtype.
     */
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Volatile so submitters read the replacement once resizePools swaps a pool. Null before
     * initialize and while maybeRetryEnable rebuilds, which sends work down the inline path.
     */
    private static volatile AsyncTaskScheduler noiseScheduler;
    private static volatile AsyncTaskScheduler buildingScheduler;
    private static volatile AsyncTaskScheduler cacheScheduler;
        public static boolean isMaxPowerMode() {
            return maxPowerMode;
        }

        public static void setMaxPowerMode(boolean enable) {
            setMaxPowerMode(enable, false);
        }

        /**
         * Mirror of setLowPowerMode: disabling drops to CONSERVE if lowPowerMode is set, else
         * BALANCED, so setMaxPowerMode(false) keeps CONSERVE when already there and turns BOOST
         * into BALANCED.
         */
        public static void setMaxPowerMode(boolean enable, boolean lock) {
            if (enable) {
                setPowerProfile(MultithreadingConfig.PowerProfile.BOOST, Boolean.valueOf(lock));
            } else if (lowPowerMode) {
                setPowerProfile(MultithreadingConfig.PowerProfile.CONSERVE, Boolean.valueOf(lock));
            } else {
                setPowerProfile(MultithreadingConfig.PowerProfile.BALANCED, Boolean.valueOf(lock));
            }
        }

    /**
     * Returns the mean of up to five recent samples as a fraction between 0 and 1, or -1.0 when no
     * reading is available. Each call records a sample, so every caller also moves the average;
     * with 0.2, 0.4 and 0.6 recorded it returns 0.4.
     */
    public static double getSystemCpuLoad() {
        try {
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) osBean;
                double sample = sunOs.getSystemCpuLoad();
                // A negative reading means no value is available yet; it is returned as is and not
                // stored, so it cannot drag the average down.
                if (sample >= 0.0) {
                    cpuSamples[cpuSampleIdx] = sample;
                    cpuSampleIdx = (cpuSampleIdx + 1) % CPU_SAMPLE_WINDOW;
                    if (cpuSampleCount < CPU_SAMPLE_WINDOW) cpuSampleCount++;
                    double sum = 0.0;
                    int count = 0;
                    // Until five samples exist only slots 0 to count-1 are filled, which are
                    // exactly the ones written so far; once full, the loop covers the whole buffer
                    // whatever cpuSampleIdx is.
                    for (int i = 0; i < cpuSampleCount; i++) {
                        sum += cpuSamples[i];
                        count++;
                    }
                    return count > 0 ? (sum / count) : sample;
                }
                return sample;
            }
        } catch (Throwable ignored) {
        }
        // Also reached on a JVM whose bean is not the com.sun type; resizePools treats any
        // negative load as unknown and falls to the balanced split.
        return -1.0;
    }

    /**
     * Recomputes the three pool sizes from core count, config overrides, power mode and averaged
     * load, then, unless the hysteresis suppresses it, shuts the old schedulers down and installs
     * new ones.
     */
    public static void resizePools() {
        int cores = Runtime.getRuntime().availableProcessors();
        double load = getSystemCpuLoad();

        // With 12 logical cores and USE_LOGICAL_CORES false, effectiveCores is 6; a positive
        // OVERRIDE_CORE_COUNT replaces either value.
        int effectiveCores = cores;
        if (!MultithreadingConfig.USE_LOGICAL_CORES) {
            effectiveCores = Math.max(1, cores / 2);
        }
        if (MultithreadingConfig.OVERRIDE_CORE_COUNT > 0) {
            effectiveCores = MultithreadingConfig.OVERRIDE_CORE_COUNT;
        }

        // One effective core is left out of the budget, never going below 1: 6 effective cores
        // give a budget of 5.
        int budget = Math.max(1, effectiveCores - 1);
        boolean hasOverride = MultithreadingConfig.OVERRIDE_CORE_COUNT > 0;

        // The default cap is a quarter of effective cores in low power, half otherwise, and is not
        // applied under BOOST or a core override; 16 effective cores give budget 15, clamped to 8,
        // or to 4 in low power.
        int defaultCap = (MultithreadingConfig.PERMA_LOW_POWER || lowPowerMode) ? Math.max(1, effectiveCores / 4) : Math.max(1, effectiveCores / 2);
        if (!maxPowerMode && !hasOverride && budget > defaultCap) {
            LCLogger.info("[LC2H] Clamping thread budget " + budget + " -> " + defaultCap + " to respect conservative defaults (effectiveCores=" + effectiveCores + ", lowPower=" + lowPowerMode + ")");
            budget = defaultCap;
        }

        // Every pool gets at least one thread, so the total can exceed the budget: budget 1 gives
        // 1/1/1. With budget 8 and load 0.3 the balanced split gives noise round(4.4)=4, building
        // 2 and cache 8-4-2=2.
        int noise, building, cache;
        // BOOST with budget 15 gives noise round(7.5)=8, building round(4.5)=5 and cache 2, using
        // the full unclamped budget.
        if (maxPowerMode) {
            noise = Math.max(1, (int) Math.round(budget * 0.50));
            building = Math.max(1, (int) Math.round(budget * 0.30));
            cache = Math.max(1, budget - noise - building);
        } else if (lowPowerMode) {
            int lowBudget = Math.max(1, budget / 2);
            noise = Math.max(1, (int) Math.round(lowBudget * 0.50));
            building = Math.max(1, (int) Math.round(lowBudget * 0.25));
            cache = Math.max(1, lowBudget - noise - building);
        } else if (load >= 0 && load > HIGH_LOAD_THRESHOLD) {
            noise = Math.max(1, (int) Math.max(1, budget * 0.40));
            building  = Math.max(1, (int) Math.max(1, budget * 0.30));
            cache = Math.max(1, budget - noise - building);
        } else if (load >= 0 && load > MEDIUM_LOAD_THRESHOLD) {
            noise = Math.max(1, (int) Math.round(budget * 0.60));
            building = Math.max(1, (int) Math.round(budget * 0.25));
            cache = Math.max(1, budget - noise - building);
        } else {
            noise = Math.max(1, (int) Math.round(budget * 0.55)); // balanced default
            building = Math.max(1, (int) Math.round(budget * 0.25));
            cache = Math.max(1, budget - noise - building);
        }

        // diffPercent uses integer division against the last applied total, so going from 10 to 11
        // threads is 10 percent and is suppressed within 30 seconds; with no previous total it is
        // 100 and the resize always applies.
        int total = noise + building + cache;
        int diffPercent = lastTotalThreads > 0 ? Math.abs(total - lastTotalThreads) * 100 / Math.max(1, lastTotalThreads) : 100;
        long now = System.currentTimeMillis();
        if (diffPercent < RESIZE_THRESHOLD_PERCENT && (now - lastResizeTime) < RESIZE_COOLDOWN_MS) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("[LC2H] Resize suppressed by hysteresis: diff=" + diffPercent + "%, timeSinceLast=" + (now - lastResizeTime) + "ms");
            // A suppressed resize still refreshes the load warning from the new sample.
            updateWarningState(load);
            return;
        }

        LCLogger.info("[LC2H] Resizing pools: System cores=" + cores + ", effectiveCores=" + effectiveCores + ", noise=" + noise + ", building=" + building + ", cache=" + cache + ", total threads=" + total + " (load=" + load + ")");

        // The old schedulers are shut down before they are replaced. The fields are volatile, so
        // submit calls see a replacement as soon as it is set; one racing with the shutdown itself
        // can still be refused.
        if (noiseScheduler != null) noiseScheduler.shutdown();
        if (buildingScheduler != null) buildingScheduler.shutdown();
        if (cacheScheduler != null) cacheScheduler.shutdown();

        noiseScheduler = new AsyncTaskScheduler("Noise", noise, noise,
            noiseErrorHandler::markTaskFailure);

        buildingScheduler = new AsyncTaskScheduler("Building", building, building,
            buildingErrorHandler::markTaskFailure);

        cacheScheduler = new AsyncTaskScheduler("Cache", cache, cache,
            cacheErrorHandler::markTaskFailure);

        // Recorded only when pools were actually replaced, so suppressed attempts do not move the
        // cooldown window.
        lastTotalThreads = total;
        lastResizeTime = System.currentTimeMillis();

        updateWarningState(load);
        // Runs after the new schedulers are in place.
        tuneSchedulerParameters();
    }

    /**
     * Publishes a batch size and keep-alive time as JVM system properties for the current mode:
     * BOOST uses max(4, cores) and 500 ms, CONSERVE 2 and 5000 ms, otherwise max(2, cores/4) and
     * 2000 ms, so 16 cores give a batch of 4. Any failure to set them is dropped.
     */
    private static void tuneSchedulerParameters() {
        try {
            if (maxPowerMode) {
                System.setProperty("lc.scheduler.batch", Integer.toString(Math.max(4, getSystemCores())));
                System.setProperty("lc.scheduler.keepalive_ms", Long.toString(500L));
            } else if (lowPowerMode) {
                System.setProperty("lc.scheduler.batch", Integer.toString(2));
                System.setProperty("lc.scheduler.keepalive_ms", Long.toString(5000L));
            } else {
                System.setProperty("lc.scheduler.batch", Integer.toString(Math.max(2, getSystemCores() / 4)));
                System.setProperty("lc.scheduler.keepalive_ms", Long.toString(2000L));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records a transition: +1 when the warning turns on, -1 when it turns off. A call that changes
     * nothing leaves a change that has not been read yet in place.
     */
    private static void updateWarningState(double load) {
        // The warning only turns on when WARN_SINGLEPLAYER is set and load is at least 0.70; an
        // unknown load of -1.0 never warns, and turning the option off clears an active warning on
        // the next call.
        boolean shouldWarn = false;
        try {
            if (MultithreadingConfig.WARN_SINGLEPLAYER) {
                shouldWarn = (load >= HIGH_LOAD_THRESHOLD);
            }
        } catch (Throwable ignored) {
        }

        if (shouldWarn && !loadWarningActive) {
            loadWarningActive = true;
            warningStateChange = 1;
        } else if (!shouldWarn && loadWarningActive) {
            loadWarningActive = false;
            warningStateChange = -1;
        }
    }

    public static boolean isLoadWarningActive() {
        return loadWarningActive;
    }

    /**
     * Returns the pending transition, 1, -1 or 0, and resets it to 0, so a poller sees 0 until the
     * warning state changes again.
     */
    public static int takeWarningStateChange() {
        int v = warningStateChange;
        warningStateChange = 0;
        return v;
    }


    /**
     * Each handler gets the FAILURE_THRESHOLD, FAILURE_WINDOW_MS and RETRY_DELAY_MS declared below,
     * named through the class because they come later. The callbacks only log; they never shut a
     * pool down.
     */
    private static final ThreadPoolErrorHandler noiseErrorHandler = new ThreadPoolErrorHandler(
        ThreadPoolManager.FAILURE_THRESHOLD, ThreadPoolManager.FAILURE_WINDOW_MS, ThreadPoolManager.RETRY_DELAY_MS, () -> disablePool("Noise"), () -> enablePool("Noise"));
    private static final ThreadPoolErrorHandler buildingErrorHandler = new ThreadPoolErrorHandler(
        ThreadPoolManager.FAILURE_THRESHOLD, ThreadPoolManager.FAILURE_WINDOW_MS, ThreadPoolManager.RETRY_DELAY_MS, () -> disablePool("Building"), () -> enablePool("Building"));
    private static final ThreadPoolErrorHandler cacheErrorHandler = new ThreadPoolErrorHandler(
        ThreadPoolManager.FAILURE_THRESHOLD, ThreadPoolManager.FAILURE_WINDOW_MS, ThreadPoolManager.RETRY_DELAY_MS, () -> disablePool("Cache"), () -> enablePool("Cache"));

    /**
     * Per-pool counters for pooled tasks; inline fallback runs are never counted here.
     */
    private static final ThreadPoolStats noiseStats = new ThreadPoolStats();
    private static final ThreadPoolStats buildingStats = new ThreadPoolStats();
    private static final ThreadPoolStats cacheStats = new ThreadPoolStats();

    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Global switch checked by every submit and supply method; false sends all work inline.
     * Cleared by disable and shutdownNow, set again by initialize.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * One monitor object per lock key, created on first use and kept for later calls, so every
     * task with an equal key synchronizes on the same object.
     */
    private static final ConcurrentHashMap<String, Object> resourceLocks = new ConcurrentHashMap<>();
    /**
     * Read each time a WithLock method is called; when false those methods hand the task to the
     * unlocked variants.
     */
    private static volatile boolean resourceLocksEnabled = true;

    public static void setResourceLocksEnabled(boolean enabled) {
        resourceLocksEnabled = enabled;
        LCLogger.info("Resource locks " + (enabled ? "ENABLED" : "DISABLED") + " at runtime");
    }

    public static boolean isResourceLocksEnabled() {
        return resourceLocksEnabled;
    }

    /**
     * A null key shares the "default" monitor; computeIfAbsent gives concurrent first requests for
     * one key the same object.
     */
    private static Object getResourceLock(String key) {
        return resourceLocks.computeIfAbsent(key == null ? "default" : key, k -> new Object());
    }

    /**
     * Code that synchronizes on the returned object excludes the locked tasks using the same key.
     */
    public static Object getResourceLockForKey(String key) {
        return getResourceLock(key);
    }

    /**
     * FAILURE_THRESHOLD is 5, FAILURE_WINDOW_MS 10 seconds and RETRY_DELAY_MS 600,000 ms, the
     * ten-minute wait maybeRetryEnable enforces; as constant variables they already hold these
     * values when the handler fields above are built.
     */
    private static final int FAILURE_THRESHOLD = 5;
    private static final long FAILURE_WINDOW_MS = 10_000L;
    private static final long RETRY_DELAY_MS = 10 * 60 * 1000L;

    /**
     * Health fallback state: disabledAt is -1 outside a fallback; maybeRetryEnable resets
     * windowFailures and windowStart when it recovers.
     */
    private static volatile int windowFailures = 0;
    private static volatile long windowStart = 0L;
    private static volatile long disabledAt = -1L;
    private static volatile boolean healthDisabled = false;

    /**
     * Returns early when threading is already off, so a repeat call keeps the first disabledAt and
     * a plain disable() or shutdownNow() never sets healthDisabled; only this path arms
     * maybeRetryEnable.
     */
    private static void disableForHealth(String reason) {
        if (!enabled.get()) return;
        LCLogger.error("[LC2H] Disabling multithreading due to health issue: " + reason + ". Falling back to main thread execution for 10 min before retry.");
        disable();
        healthDisabled = true;
        disabledAt = System.currentTimeMillis();
    }

    /**
     * Builds a single line from the health and resize fields, read without any locking.
     */
    public static String debugSnapshot() {
        return "TPM(debug): initialized=" + (initialized != null ? initialized.get() : false)
            + ", windowFailures=" + windowFailures
            + ", windowStart=" + windowStart
            + ", failureThreshold=" + FAILURE_THRESHOLD
            + ", failureWindowMs=" + FAILURE_WINDOW_MS
            + ", lastResizeTime=" + lastResizeTime
            + ", lastTotalThreads=" + lastTotalThreads
            + ", disabledAt=" + disabledAt
            + ", healthDisabled=" + healthDisabled;
    }

    /**
     * Passes the throwable unchanged to all three handlers; reportTaskFailure does the same after
     * unwrapping a CompletionException and swallowing any error.
     */
    @Deprecated
    public static void markTaskFailure(Throwable t) {
        noiseErrorHandler.markTaskFailure(t);
        buildingErrorHandler.markTaskFailure(t);
        cacheErrorHandler.markTaskFailure(t);
    }

    /**
     * Acts only after disableForHealth: healthDisabled set, threading still off and at least
     * RETRY_DELAY_MS since disabledAt. Callers may poll it freely, as earlier calls return at
     * once.
     */
    public static void maybeRetryEnable() {
        if (!healthDisabled) return;
        if (enabled.get()) return;
        if (disabledAt < 0) return;

        long elapsed = System.currentTimeMillis() - disabledAt;
        if (elapsed < RETRY_DELAY_MS) return;

        LCLogger.info("[LC2H] Attempting safe multithreading retry after health fallback (" + (elapsed / 1000) + "s elapsed)");

        // The old schedulers are shut down and the fields nulled before initialize rebuilds them;
        // in between, submissions see null schedulers and run inline.
        try {
            if (noiseScheduler != null) {
                noiseScheduler.shutdown();
            }
            if (buildingScheduler != null) {
                buildingScheduler.shutdown();
            }
            if (cacheScheduler != null) {
                cacheScheduler.shutdown();
            }

            noiseScheduler = null;
            buildingScheduler = null;
            cacheScheduler = null;

            enabled.set(true);

            initialize();

            // initialize() sets enabled as well, so this branch is always the one taken.
            if (enabled.get()) {
                // The failure window restarts from now and disabledAt returns to -1, so a later
                // disableForHealth starts a fresh cycle.
                healthDisabled = false;
                windowFailures = 0;
                windowStart = System.currentTimeMillis();
                disabledAt = -1;
                LCLogger.info("[LC2H] Multithreading successfully re-enabled after health fallback");
            } else {
                LCLogger.warn("[LC2H] Retry initialization did not enable threading; will try again in 10 min");
                disabledAt = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            // A failing initialize leaves healthDisabled set and restarts the ten-minute wait from
            // now.
            LCLogger.error("[LC2H] Retry initialization failed: " + t.getMessage());
            disabledAt = System.currentTimeMillis();
        }
    }

    /**
     * Unwraps one CompletionException level and counts the cause against all three handlers, not
     * one pool; a null throwable is ignored and no exception escapes.
     */
    public static void reportTaskFailure(Throwable t) {
        try {
            if (t != null) {
                Throwable cause = (t instanceof CompletionException) ? t.getCause() : t;
                noiseErrorHandler.markTaskFailure(cause);
                buildingErrorHandler.markTaskFailure(cause);
                cacheErrorHandler.markTaskFailure(cause);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * On the inline path the task runs on the caller and an exception from it propagates directly
     * instead of completing the future. The pooled path counts the task as submitted and, in
     * handle, as completed even when it failed.
     */
    public static CompletableFuture<Void> submitNoise(Runnable task) {
        if (!enabled.get() || noiseScheduler == null || noiseErrorHandler.isHealthDisabled()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        noiseStats.incrementSubmitted();

        AsyncTask<Void> asyncTask = new AsyncTask<>(() -> { task.run(); return null; }, AsyncTask.Priority.NORMAL, "Noise");
        CompletableFuture<Void> future = noiseScheduler.submit(asyncTask);

        // On failure the task is counted against the Noise error handler and then run again on the
        // completing thread; callers see the outcome of that retry.
        return future.handle((res, throwable) -> {
            noiseStats.incrementCompleted();
            if (throwable != null) {
                noiseErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                // If this rerun throws, handle completes the returned future exceptionally with
                // that exception wrapped in a CompletionException.
                task.run();
            }
            return res;
        });
    }

    /**
     * Unlike submitNoise, the inline path catches any Throwable from the supplier and returns it
     * as a failed future.
     */
    public static <T> CompletableFuture<T> supplyNoise(Supplier<T> supplier) {
        if (!enabled.get() || noiseScheduler == null || noiseErrorHandler.isHealthDisabled()) {
            try {
                return CompletableFuture.completedFuture(supplier.get());
            } catch (Throwable t) {
                CompletableFuture<T> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }
        noiseStats.incrementSubmitted();

        AsyncTask<T> asyncTask = new AsyncTask<>(() -> supplier.get(), AsyncTask.Priority.NORMAL, "Noise");
        CompletableFuture<T> future = noiseScheduler.submit(asyncTask);

        // After a failure the supplier is invoked a second time, and callers get that retry's
        // value or its failure.
        return future.handle((res, throwable) -> {
            noiseStats.incrementCompleted();
            if (throwable != null) {
                noiseErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                return supplier.get();
            }
            return res;
        });
    }

    /**
     * The lock wraps the task itself, so the inline run, the pooled run and submitNoise's rerun
     * all hold the key's monitor; two tasks with one key never overlap, though they may run on
     * different threads.
     */
    public static CompletableFuture<Void> submitNoiseWithLock(String lockKey, Runnable task) {
        if (!resourceLocksEnabled) return submitNoise(task);

        Object lock = getResourceLock(lockKey);
        return submitNoise(() -> {
            synchronized (lock) {
                task.run();
            }
        });
    }

    /**
     * The inline path catches Exception only, so an Error from the task reaches the caller while
     * checked exceptions become a failed future.
     */
    public static <T> CompletableFuture<T> submitBuilding(Callable<T> task) {
        if (!enabled.get() || buildingScheduler == null || buildingErrorHandler.isHealthDisabled()) {
            try {
                return CompletableFuture.completedFuture(task.call());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        buildingStats.incrementSubmitted();

        AsyncTask<T> asyncTask = new AsyncTask<>(() -> task.call(), AsyncTask.Priority.NORMAL, "Building");
        CompletableFuture<T> future = buildingScheduler.submit(asyncTask);
        // After a failure the task is called a second time, and callers get the retried value.
        return future.handle((res, throwable) -> {
            buildingStats.incrementCompleted();
            if (throwable != null) {
                buildingErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                try {
                    return task.call();
                } catch (Exception e2) {
                    // Wrapped because a Callable's checked exception cannot leave the handle
                    // function directly; the future completes exceptionally with it as the cause.
                    throw new CompletionException(e2);
                }
            }
            return res;
        });
    }

    /**
     * Same flow as supplyNoise on the Building pool: inline failures become a failed future, and a
     * failing rerun completes the returned future exceptionally.
     */
    public static <T> CompletableFuture<T> supplyBuilding(Supplier<T> supplier) {
        if (!enabled.get() || buildingScheduler == null ||
            buildingErrorHandler.isHealthDisabled()) {
            try {
                return CompletableFuture.completedFuture(supplier.get());
            } catch (Throwable t) {
                CompletableFuture<T> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }
        buildingStats.incrementSubmitted();

        AsyncTask<T> asyncTask = new AsyncTask<>(() -> supplier.get(), AsyncTask.Priority.NORMAL, "Building");
        CompletableFuture<T> future = buildingScheduler.submit(asyncTask);

        return future.handle((res, throwable) -> {
            buildingStats.incrementCompleted();
            if (throwable != null) {
                buildingErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                return supplier.get();
            }
            return res;
        });
    }

    /**
     * Every run of the task here, inline, pooled or rerun, happens inside synchronized on the
     * key's monitor.
     */
    public static <T> CompletableFuture<T> submitBuildingWithLock(String lockKey, Callable<T> task) {
        if (!resourceLocksEnabled) return submitBuilding(task);

        Object lock = getResourceLock(lockKey);

        // Like submitBuilding, a degraded Building pool gets no locked tasks either.
        if (!enabled.get() || buildingScheduler == null || buildingErrorHandler.isHealthDisabled()) {
            try {
                synchronized (lock) {
                    return CompletableFuture.completedFuture(task.call());
                }
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        // Counted only on the pooled path, as in submitBuilding.
        buildingStats.incrementSubmitted();

        if (LCLogger.isDebugEnabled()) {
            LCLogger.debug("Submitting locked task to Building scheduler (lock=" + lockKey + ")");
        }

        AsyncTask<T> asyncTask = new AsyncTask<>(
            () -> {
                synchronized (lock) {
                    return task.call();
                }
            },
            AsyncTask.Priority.NORMAL,
            "Building"
        );

        CompletableFuture<T> future = buildingScheduler.submit(asyncTask);
        // handleAsync moves the fallback onto the common async pool, so the synchronous retry below
        // takes the resource lock on that pool rather than on the Building worker that released
        // it.
        return future.handleAsync((res, throwable) -> {
            buildingStats.incrementCompleted();
            if (throwable != null) {
                LCLogger.warn("Locked building task failed, falling back to sync: " + throwable.getMessage());
                buildingErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                try {
                    synchronized (lock) {
                        return task.call();
                    }
                } catch (Exception e2) {
                    throw new CompletionException(e2);
                }
            } else {
                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("Locked building task completed successfully");
                }
            }
            return res;
        });
    }

    /**
     * Same structure as submitBuilding on the Cache pool and its handler: inline Exceptions become
     * a failed future, and a failing pooled run is counted and then called once more on the
     * completing thread.
     */
    public static <T> CompletableFuture<T> submitCache(Callable<T> task) {
        if (!enabled.get() || cacheScheduler == null || cacheErrorHandler.isHealthDisabled()) {
            try {
                return CompletableFuture.completedFuture(task.call());
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        cacheStats.incrementSubmitted();

        AsyncTask<T> asyncTask = new AsyncTask<>(() -> task.call(), AsyncTask.Priority.NORMAL, "Cache");
        CompletableFuture<T> future = cacheScheduler.submit(asyncTask);
        return future.handle((res, throwable) -> {
            cacheStats.incrementCompleted();
            if (throwable != null) {
                cacheErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                try {
                    return task.call();
                } catch (Exception e2) {
                    throw new CompletionException(e2);
                }
            }
            return res;
        });
    }

    /**
     * Supplier variant for the Cache pool; as with supplyNoise, any Throwable on the inline path
     * is returned as a failed future.
     */
    public static <T> CompletableFuture<T> supplyCache(Supplier<T> supplier) {
        if (!enabled.get() || cacheScheduler == null || cacheErrorHandler.isHealthDisabled()) {
            try {
                return CompletableFuture.completedFuture(supplier.get());
            } catch (Throwable t) {
                CompletableFuture<T> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }
        cacheStats.incrementSubmitted();

        AsyncTask<T> asyncTask = new AsyncTask<>(() -> supplier.get(), AsyncTask.Priority.NORMAL, "Cache");
        CompletableFuture<T> future = cacheScheduler.submit(asyncTask);

        return future.handle((res, throwable) -> {
            cacheStats.incrementCompleted();
            if (throwable != null) {
                cacheErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                return supplier.get();
            }
            return res;
        });
    }

    /**
     * Cache tasks sharing a key run one at a time; keys come from the same map as the Noise and
     * Building locked methods, so an equal key also excludes those tasks.
     */
    public static <T> CompletableFuture<T> submitCacheWithLock(String lockKey, Callable<T> task) {
        if (!resourceLocksEnabled) return submitCache(task);

        Object lock = getResourceLock(lockKey);

        // Like submitCache, a degraded Cache pool gets no locked tasks either.
        if (!enabled.get() || cacheScheduler == null || cacheErrorHandler.isHealthDisabled()) {
            try {
                synchronized (lock) {
                    return CompletableFuture.completedFuture(task.call());
                }
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        cacheStats.incrementSubmitted();

        if (LCLogger.isDebugEnabled()) {
            LCLogger.debug("Submitting locked task to Cache scheduler (lock=" + lockKey + ")");
        }

        AsyncTask<T> asyncTask = new AsyncTask<>(
            () -> {
                synchronized (lock) {
                    return task.call();
                }
            },
            AsyncTask.Priority.NORMAL,
            "Cache"
        );

        CompletableFuture<T> future = cacheScheduler.submit(asyncTask);
        // Same pattern as the locked Building path: the retry runs on the common async pool and
        // the failure is counted against the Cache handler.
        return future.handleAsync((res, throwable) -> {
            cacheStats.incrementCompleted();
            if (throwable != null) {
                LCLogger.warn("Locked cache task failed, falling back to sync: " + throwable.getMessage());
                cacheErrorHandler.markTaskFailure(throwable instanceof CompletionException ? throwable.getCause() : throwable);
                try {
                    synchronized (lock) {
                        return task.call();
                    }
                } catch (Exception e2) {
                    throw new CompletionException(e2);
                }
            } else {
                if (LCLogger.isDebugEnabled()) {
                    LCLogger.debug("Locked cache task completed successfully");
                }
            }
            return res;
        });
    }

    /**
     * Only clears the switch; schedulers stay alive and non-null, so later submissions run inline
     * until initialize sets enabled again. disableForHealth also goes through here.
     */
    public static void disable() {
        enabled.set(false);
        LCLogger.warn("Threading disabled - falling back to synchronous execution");
    }

    public static boolean isEnabled() {
        return enabled.get();
    }

    /**
     * These pool getters report 0 or 0.0 when the scheduler is null, so they are usable before
     * initialize and during a retry rebuild.
     */
    public static boolean hasNoisePool() {
        return noiseScheduler != null;
    }

    public static int getNoisePoolParallelism() {
        return noiseScheduler != null ? noiseScheduler.getConfiguredThreads() : 0;
    }

    public static int getNoisePoolActiveThreads() {
        return noiseScheduler != null ? noiseScheduler.getActiveThreads() : 0;
    }

    public static double getNoisePoolQueuedTasks() {
        return noiseScheduler != null ? noiseScheduler.getQueueSize() : 0.0;
    }

    public static boolean hasBuildingPool() {
        return buildingScheduler != null;
    }

    public static int getBuildingPoolParallelism() {
        return buildingScheduler != null ? buildingScheduler.getConfiguredThreads() : 0;
    }

    public static int getBuildingPoolActiveThreads() {
        return buildingScheduler != null ? buildingScheduler.getActiveThreads() : 0;
    }

    public static double getBuildingPoolQueuedTasks() {
        return buildingScheduler != null ? buildingScheduler.getQueueSize() : 0.0;
    }

    public static boolean hasCachePool() {
        return cacheScheduler != null;
    }

        /**
         * Tasks rejected at submission run inline on the calling thread, as they do without a
         * scheduler; failures of tasks that are accepted are swallowed.
         */
        public static Executor getBuildingExecutor() {
            // Checked once when the executor is obtained; the returned lambda reads
            // buildingScheduler again for each task, so it follows later resizes, and if the field
            // has become null the NullPointerException is caught and the task runs inline.
            if (buildingScheduler == null) {
                return Runnable::run;
            }
            return (r) -> {
                try {
                    CompletableFuture<Void> ignoredFuture = buildingScheduler.submit(
                        new AsyncTask<>(() -> { r.run(); return null; }, AsyncTask.Priority.NORMAL, "Building"));
                    // A failed task is not rerun here as in submitBuilding, and the Building stats
                    // counters are not touched.
                    ignoredFuture.exceptionally(t -> null);
                } catch (Throwable refused) {
                    r.run();
                }
            };
        }

    public static int getCachePoolParallelism() {
        return cacheScheduler != null ? cacheScheduler.getConfiguredThreads() : 0;
    }

    public static int getCachePoolActiveThreads() {
        return cacheScheduler != null ? cacheScheduler.getActiveThreads() : 0;
    }

    public static double getCachePoolQueuedTasks() {
        return cacheScheduler != null ? cacheScheduler.getQueueSize() : 0.0;
    }

    /**
     * Each stats getter returns 0 instead of throwing if reading the counter fails.
     */
    public static long getNoiseTasksSubmitted() {
        try { return noiseStats.getSubmitted(); } catch (Throwable t) { return 0; }
    }

    public static long getNoiseTasksCompleted() {
        try { return noiseStats.getCompleted(); } catch (Throwable t) { return 0; }
    }

    public static long getBuildingTasksSubmitted() {
        try { return buildingStats.getSubmitted(); } catch (Throwable t) { return 0; }
    }

    public static long getBuildingTasksCompleted() {
        try { return buildingStats.getCompleted(); } catch (Throwable t) { return 0; }
    }

    public static long getCacheTasksSubmitted() {
        try { return cacheStats.getSubmitted(); } catch (Throwable t) { return 0; }
    }

    public static long getCacheTasksCompleted() {
        try { return cacheStats.getCompleted(); } catch (Throwable t) { return 0; }
    }

    /**
     * Clears all three pools' counters and then the planner pool's; an exception from the planner
     * reset is dropped.
     */
    public static void resetStats() {
        noiseStats.reset();
        buildingStats.reset();
        cacheStats.reset();
        try {
            org.galderen.lc2h.core.threading.PlannerThreadPool.resetStats();
        } catch (Exception ignored) {

        }
    }

    /**
     * Let callers outside the submit methods add to the Noise counters; any failure is swallowed.
     */
    public static void incrementNoiseSubmitted() {
        try { noiseStats.incrementSubmitted(); } catch (Throwable ignored) {}
    }

    public static void incrementNoiseCompleted() {
        try { noiseStats.incrementCompleted(); } catch (Throwable ignored) {}
    }

    /**
     * With forConsole false only the uptime line is returned; otherwise one line follows per
     * existing scheduler, plus a planner pool line.
     */
    public static String getStatistics(boolean forConsole) {
        // Uptime is the largest of the three pools' stats uptimes, shown in seconds with one
        // decimal, so 12,345 ms prints as 12.3s.
        String uptimeStr = String.format("%.1fs",
            Math.max(Math.max(noiseStats.getUptimeMs(), buildingStats.getUptimeMs()), cacheStats.getUptimeMs()) / 1000.0);

        if (forConsole) {

            StringBuilder sb = new StringBuilder();
            sb.append("ThreadPool Statistics (uptime: ").append(uptimeStr).append("):\n");

            if (noiseScheduler != null) {
                sb.append("Noise Scheduler: ")
                  .append("threads=").append(noiseScheduler.getConfiguredThreads())
                  .append(", active=").append(noiseScheduler.getActiveThreads())
                  .append(", queued=").append(noiseScheduler.getQueueSize())
                  .append(", submitted=").append(noiseStats.getSubmitted())
                  .append(", completed=").append(noiseStats.getCompleted())
                  .append("\n");
            }
            if (buildingScheduler != null) {
                sb.append("Building Scheduler: ")
                  .append("threads=").append(buildingScheduler.getConfiguredThreads())
                  .append(", active=").append(buildingScheduler.getActiveThreads())
                  .append(", queued=").append(buildingScheduler.getQueueSize())
                  .append(", submitted=").append(buildingStats.getSubmitted())
                  .append(", completed=").append(buildingStats.getCompleted())
                  .append("\n");
            }
            if (cacheScheduler != null) {
                sb.append("Cache Scheduler: ")
                  .append("threads=").append(cacheScheduler.getConfiguredThreads())
                  .append(", active=").append(cacheScheduler.getActiveThreads())
                  .append(", queued=").append(cacheScheduler.getQueueSize())
                  .append(", submitted=").append(cacheStats.getSubmitted())
                  .append(", completed=").append(cacheStats.getCompleted())
                  .append("\n");
            }

            // If any planner query throws an Exception, the planner line is left out and the rest
            // of the report is still returned.
            try {
                int plannerParallelism = org.galderen.lc2h.core.threading.PlannerThreadPool.getParallelism();
                int plannerActive = org.galderen.lc2h.core.threading.PlannerThreadPool.getActiveThreadCount();
                double plannerQueued = org.galderen.lc2h.core.threading.PlannerThreadPool.getQueuedTaskCount();
                long plannerSubmitted = org.galderen.lc2h.core.threading.PlannerThreadPool.getTasksSubmitted();
                long plannerCompleted = org.galderen.lc2h.core.threading.PlannerThreadPool.getTasksCompleted();
                sb.append("Planner Pool: ")
                  .append("parallelism=").append(plannerParallelism)
                  .append(", active=").append(plannerActive)
                  .append(", queued=").append(plannerQueued)
                  .append(", submitted=").append(plannerSubmitted)
                  .append(", completed=").append(plannerCompleted)
                  .append("\n");
            } catch (Exception ignored) {

            }

            return sb.toString();
        } else {

            StringBuilder sb = new StringBuilder();
            sb.append("ThreadPool Statistics (uptime: ").append(uptimeStr).append(")");
            return sb.toString();
        }
    }

    private static void disablePool(String pool) {

        LCLogger.warn("Marking pool degraded (no shutdown): " + pool);
    }

    private static void enablePool(String pool) {
        LCLogger.info("Re-enabling pool: " + pool);
    }

    public static String getStatistics() {
        return getStatistics(true);
    }

    /**
     * Shuts the schedulers down without clearing enabled or the fields and without guarding each
     * call, so an exception from one scheduler skips the rest; shutdownNow is the guarded variant.
     */
    private static void shutdown() {
        if (noiseScheduler != null) noiseScheduler.shutdown();
        if (buildingScheduler != null) buildingScheduler.shutdown();
        if (cacheScheduler != null) cacheScheduler.shutdown();
    }

    /**
     * Each scheduler is shut down in its own try, so a failure in one does not stop the others;
     * then enabled is cleared, so later submissions run inline while the fields still point at the
     * stopped schedulers.
     */
    public static void shutdownNow() {
        try {
            if (noiseScheduler != null) noiseScheduler.shutdown();
        } catch (Throwable ignored) {}

        try {
            if (buildingScheduler != null) buildingScheduler.shutdown();
        } catch (Throwable ignored) {}

        try {
            if (cacheScheduler != null) cacheScheduler.shutdown();
        } catch (Throwable ignored) {}

        enabled.set(false);
        LCLogger.info("ThreadPoolManager forced shutdown complete");
    }

}
