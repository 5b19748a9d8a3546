/*
 * Mutable static switches that C2MECompatManager reads while setting up. A setter only affects the
 * branch taken if it is called before setupCompatibility runs. The defaults enable the bridge and
 * guard the palette, turn off forced conservative mode, and allow both safe-default adjustments,
 * with non-permanent low power mode.
 */
package org.galderen.lc2h.integration.c2me;

public final class C2MESettings {
    private static boolean bridgeEnabled = true;
    /**
     * When true, the bridge is skipped even if bridgeEnabled is true, and the conservative path is
     * taken.
     */
    private static boolean forceConservativeMode = false;
    /**
     * Master switch; when false, disableResourceLocks and enableLowPowerMode are ignored.
     */
    private static boolean applySafeDefaults = true;
    private static boolean disableResourceLocks = true;
    private static boolean enableLowPowerMode = true;
    /**
     * Only consulted when enableLowPowerMode is true; it is passed to the thread pool as the
     * second argument.
     */
    private static boolean permaLowPower = false;
    /**
     * Read only after a mod has been detected.
     */
    private static boolean guardLithiumPalette = true;

    private C2MESettings() {}

    public static boolean isBridgeEnabled() {
        return bridgeEnabled;
    }

    public static void setBridgeEnabled(boolean enabled) {
        bridgeEnabled = enabled;
    }

    public static boolean isForceConservativeMode() {
        return forceConservativeMode;
    }

    public static void setForceConservativeMode(boolean force) {
        forceConservativeMode = force;
    }

    public static boolean shouldApplySafeDefaults() {
        return applySafeDefaults;
    }

    public static void setApplySafeDefaults(boolean apply) {
        applySafeDefaults = apply;
    }

    public static boolean shouldDisableResourceLocks() {
        return disableResourceLocks;
    }

    public static void setDisableResourceLocks(boolean disable) {
        disableResourceLocks = disable;
    }

    public static boolean shouldEnableLowPowerMode() {
        return enableLowPowerMode;
    }

    public static void setEnableLowPowerMode(boolean enable) {
        enableLowPowerMode = enable;
    }

    public static boolean isPermaLowPower() {
        return permaLowPower;
    }

    public static void setPermaLowPower(boolean perma) {
        permaLowPower = perma;
    }

    public static boolean shouldGuardLithiumPalette() {
        return guardLithiumPalette;
    }

    public static void setGuardLithiumPalette(boolean guard) {
        guardLithiumPalette = guard;
    }
}
