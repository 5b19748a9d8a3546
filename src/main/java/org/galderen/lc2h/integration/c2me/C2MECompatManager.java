/*
 * Runs compatibility setup once at startup and records the outcome in the shared
 * C2MEIntegrationState. Sibling hooks run first: cave compat, Distant Horizons through reflection,
 * then the palette guard. Each is isolated, so a failure in one does not stop the next. Detection
 * then picks a path. If nothing is found, a conservative fallback is used. If the bridge is
 * disabled or conservative mode is forced, the fallback is used and safe defaults are applied.
 * Otherwise the module is resolved, a runtime bridge is loaded, and safe defaults are applied only
 * if the state ends up disabled. Every failure is caught and logged, so setup never throws to its
 * caller.
 */
package org.galderen.lc2h.integration.c2me;

import org.galderen.lc2h.integration.c2me.api.C2MEBridge;
import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.integration.c2me.detection.ModuleRegistry;
import org.galderen.lc2h.integration.c2me.detection.ModuleResolution;
import org.galderen.lc2h.integration.c2me.runtime.C2MERuntimeLoader;
import org.galderen.lc2h.integration.c2me.runtime.ConservativeBridge;
import org.galderen.lc2h.integration.c2me.state.C2MEIntegrationState;
import org.galderen.lc2h.logging.LCLogger;

public final class C2MECompatManager {

    /**
     * Reports a static flag that starts false and is set to true only inside setupCompatibility;
     * nothing shown resets it.
     */
    public static boolean isC2MEFDetected() {
        return isC2MEFDetected;
    }
    private static boolean isC2MEFDetected = false;

    private C2MECompatManager() {
    }

    public static void setupCompatibility() {
        try {
            // Each sibling hook has its own catch, so one throwing still lets the following hooks
            // and detection run; errors here are silently dropped.
            try { org.galderen.lc2h.integration.compat.BetterCavesCompat.setupCompatibility(); } catch (Throwable ignored) {}
            try {
                try {
                    // Looking the class up by name means its absence only raises
                    // ClassNotFoundException, which is swallowed; invoke(null) requires
                    // setupCompatibility to be a public static no-argument method.
                    Class<?> dhClass = Class.forName("org.galderen.lc2h.integration.distanthorizons.DistantHorizonsCompat");
                    java.lang.reflect.Method m = dhClass.getMethod("setupCompatibility");
                    m.invoke(null);
                } catch (ClassNotFoundException ignored) {
                }
            } catch (Throwable ignored) {}

            try {
                // A palette guard failure is only logged, and detection still proceeds.
                org.galderen.lc2h.integration.palette.PaletteGuardCompat.initialise();
            } catch (Throwable t) {
                LCLogger.warn("C2MECompatManager: palette guard init failed: " + t.getMessage());
            }

            // The state is obtained before detection so that every exit path below can configure
            // it.
            C2MEIntegrationState state = C2MEIntegrationState.get();
            LCLogger.info("C2MECompatManager: starting detection...");
            DetectionResult detection = org.galderen.lc2h.integration.c2me.detection.C2MEDetector.detect();

            if (!detection.isPresent()) {
                LCLogger.info("C2MECompatManager: no C2ME-like mod detected");
                // With nothing detected, the state gets the fallback registry, enabled=false and a
                // conservative bridge; unlike the config-driven exits, safe defaults are not
                // applied here.
                state.configure(detection, ModuleRegistry.fallback(), false, new ConservativeBridge(detection));
                return;
            }

            LCLogger.info("C2MECompatManager: detected mod: " +
                detection.displayName().orElse("unknown") +
                detection.version().map(v -> " v" + v).orElse("") +
                " [type=" + detection.type() + "]");

            // Check for C2ME-F specifically
            if (detection.type() == DetectionResult.Type.C2ME_FORGE &&
                org.galderen.lc2h.integration.c2me.detection.C2MEDetector.hasC2MEFJar()) {
                isC2MEFDetected = true;
            }

            // This runs for any detected mod before the bridge settings are read, so the guard is
            // forced on even on conservative paths. The reason text falls back from display name
            // to mod id to "C2ME", e.g. giving "C2ME via C2ME bridge" when neither is present.
            if (C2MESettings.shouldGuardLithiumPalette()) {
                String reason = detection.displayName().orElse(detection.modId().orElse("C2ME")) + " via C2ME bridge";
                org.galderen.lc2h.integration.palette.PaletteGuardCompat.forceEnable(reason);
            }

            logDetectionSummary(detection);

            try {
                // Generation-plan deferral is enabled for every detected mod, whatever the bridge
                // settings below say.
                org.galderen.lc2h.async.planner.GenerationPlanController.enable(
                    "C2ME detected (" + detection.type() + ") thread-safe generation");
            } catch (Throwable t) {
                LCLogger.warn("C2MECompatManager: failed to enable GenerationPlan deferral: " + t.getMessage());
            }

            // The two config exits end the same way (fallback state plus safe defaults) and differ
            // only in log text; bridgeEnabled is checked first.
            if (!C2MESettings.isBridgeEnabled()) {
                LCLogger.warn("C2MECompatManager: integration disabled via config; using conservative mode");
                state.configure(detection, ModuleRegistry.fallback(), false, new ConservativeBridge(detection));
                applySafeDefaults();
                return;
            }

            if (C2MESettings.isForceConservativeMode()) {
                LCLogger.warn("C2MECompatManager: forceConservativeMode active; skipping bridge activation");
                state.configure(detection, ModuleRegistry.fallback(), false, new ConservativeBridge(detection));
                applySafeDefaults();
                return;
            }

            // Module resolution and runtime bridge loading happen only on this path, after both
            // config checks allow it.
            ModuleResolution resolution = ModuleRegistry.resolve(detection);
            C2MEBridge bridge = C2MERuntimeLoader.load(resolution, detection);

            // The enabled request passed here is true, but isEnabled is read back afterwards, so
            // the state's own rules can still leave the integration off.
            state.configure(detection, resolution, true, bridge);
            if (!state.isEnabled()) {
                LCLogger.warn("C2MECompatManager: bridge unavailable or disabled; applying conservative defaults");
                applySafeDefaults();
                return;
            }

            LCLogger.info("C2MECompatManager: active bridge=" + bridge.getClass().getSimpleName());
            LCLogger.info("C2MECompatManager: config bridgeEnabled=" + C2MESettings.isBridgeEnabled() + ", forceConservative=" + C2MESettings.isForceConservativeMode() + ", safeDefaults=" + C2MESettings.shouldApplySafeDefaults());
        } catch (Throwable t) {
            LCLogger.warn("C2MECompatManager: failed to setup compatibility: " + t.getMessage());
        }
    }

    /**
     * One master switch gates two independent adjustments, each with its own setting. With the
     * default settings, resource locks are turned off and low power mode is turned on with
     * perma=false.
     */
    private static void applySafeDefaults() {
        try {
            if (!C2MESettings.shouldApplySafeDefaults()) {
                LCLogger.info("C2MECompatManager: safe defaults disabled via config; skipping");
                return;
            }
            if (C2MESettings.shouldDisableResourceLocks()) {
                LCLogger.info("C2MECompatManager: disabling resource locks for compatibility");
                org.galderen.lc2h.core.threading.ThreadPoolManager.setResourceLocksEnabled(false);
            }
            if (C2MESettings.shouldEnableLowPowerMode()) {
                LCLogger.info("C2MECompatManager: enabling low power mode for compatibility (perma=" + C2MESettings.isPermaLowPower() + ")");
                // The perma flag is passed through unchanged and only matters when low power mode
                // is being enabled.
                org.galderen.lc2h.core.threading.ThreadPoolManager.setLowPowerMode(true, C2MESettings.isPermaLowPower());
            }
        } catch (Throwable t) {
            LCLogger.warn("C2MECompatManager: failed to apply safe defaults: " + t.getMessage());
        }
    }

    private static void logDetectionSummary(DetectionResult detection) {
        // Absent optional values are printed as "unknown" rather than left empty.
        LCLogger.info("C2MECompatManager: modId=" + detection.modId().orElse("unknown") +
            ", version=" + detection.version().orElse("unknown") +
            ", chunkSystem=" + detection.chunkSystemPresent() +
            ", schedulerApi=" + detection.schedulerApiPresent() +
            ", type=" + detection.type());
    }
}
