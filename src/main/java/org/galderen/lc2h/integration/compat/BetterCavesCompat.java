/*
 * Probes for BetterCaves classes by name. If either of two marker classes loads, it turns on
 * ThreadPoolManager resource locks and then disables multithreading. Each step sits in its own
 * try, so a failed lock change still lets the disable run. Any other failure is logged instead of
 * thrown.
 */
package org.galderen.lc2h.integration.compat;

import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.logging.LCLogger;

/** Special-case compatibility helpers for BetterCaves to enforce conservative settings. */
public final class BetterCavesCompat {
    private BetterCavesCompat() {
    }

    /** Detect BetterCaves and enable conservative protections (resource locks + multithreading disabled). */
    public static void setupCompatibility() {
        try {
            boolean present = false;
            // A ClassNotFoundException only means the class is absent. A LinkageError raised while
            // loading instead falls through to the outer catch and skips every remaining step.
            try {
                Class.forName("com.yungnickyoung.minecraft.bettercaves.worldgen.BetterCavesWorldCarver");
                present = true;
            } catch (ClassNotFoundException ignored) {
            }
            try {
                Class.forName("com.yungnickyoung.minecraft.bettercaves.worldgen.carver.AbstractCarver");
                present = true;
            } catch (ClassNotFoundException ignored) {
            }
            try {
                Class.forName("com.yungnickyoung.minecraft.bettercaves.worldgen.controller.MasterController");
            } catch (ClassNotFoundException ignored) {
            }

            if (!present) return;

            LCLogger.info("BetterCaves detected: applying conservative compatibility settings.");
            try {
                // Locks are enabled first, so they stay in force even when the disable below
                // fails.
                ThreadPoolManager.setResourceLocksEnabled(true);
            } catch (Throwable t) {
                LCLogger.warn("BetterCavesCompat: failed to enable resource locks: " + t.getMessage());
            }

            // Disable multithreading to avoid carving races while BetterCaves is active
            try {
                ThreadPoolManager.disable();
                LCLogger.info("BetterCavesCompat: multithreading disabled to avoid carving races.");
            } catch (Throwable t) {
                LCLogger.warn("BetterCavesCompat: failed to disable ThreadPoolManager: " + t.getMessage());
            }
        } catch (Throwable t) {
            LCLogger.warn("BetterCavesCompat: detection failed: " + t.getMessage());
        }
    }
}
