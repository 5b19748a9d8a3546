/*
 * Holds one process-wide switch for deferring generation plans, which is read through isEnabled.
 * initialiseFromConfig runs its body once and can only turn the switch on, from the config flag or
 * the lc.plan.defer system property. enable and disable can flip the switch at any time, and they
 * log only when the value actually changes.
 */
package org.galderen.lc2h.async.planner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.logging.LCLogger;

public final class GenerationPlanController {

    /**
     * Makes every call to initialiseFromConfig after the first return without reading config
     * again.
     */
    private static final AtomicBoolean INITIALISED = new AtomicBoolean(false);
    private static volatile boolean enabled;

    private GenerationPlanController() {
    }

    public static void initialiseFromConfig() {
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }
        // True only when the system property holds the text true, ignoring case.
        boolean propertyEnabled = Boolean.getBoolean("lc.plan.defer");
        boolean configEnabled = MultithreadingConfig.ENABLE_GENERATION_PLAN_DEFER || propertyEnabled;
        if (configEnabled) {
            enabled = true;
            LCLogger.info("GenerationPlan deferral enabled (config/system property)");
        } else if (enabled) {
            LCLogger.info("GenerationPlan deferral remains enabled (runtime override)");
        } else {
            LCLogger.info("GenerationPlan deferral disabled (default)");
        }
    }

    public static void enable(String reason) {
        if (!enabled) {
            enabled = true;
            LCLogger.warn("GenerationPlan deferral enabled: " + reason);
        }
    }

    public static void disable(String reason) {
        if (enabled) {
            enabled = false;
            LCLogger.info("GenerationPlan deferral disabled: " + reason);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
