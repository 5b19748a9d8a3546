package org.galderen.lc2h.integration.palette;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.fml.ModList;

import org.galderen.lc2h.async.planner.GenerationPlanController;
import org.galderen.lc2h.integration.c2me.C2MESettings;
import org.galderen.lc2h.logging.LCLogger;

/**
 * Provides a unified entry point for Lithium-style mods that manipulate the chunk palette,
 * optionally synchronising palette writes on the chunk section.
 */
public final class PaletteGuardCompat {

    /**
     * Only one entry is reported; Map.ofEntries has no defined iteration order, so which mod is
     * named is not fixed when several are loaded.
     */
    private static final Map<String, String> MOD_IDS = Map.ofEntries(
            Map.entry("lithium", "Lithium"),
            Map.entry("lithium-reforged", "Lithium Reforged"),
            Map.entry("radium", "Radium"),
            Map.entry("noisium", "Noisium")
    );

    private static final AtomicBoolean INITIALISED = new AtomicBoolean(false);
    private static volatile boolean paletteLockEnabled = false;
    private static volatile String detectedModName = null;

    private PaletteGuardCompat() {
    }

    /**
     * Runs once per class load; later calls return at once even if the first one found nothing.
     */
    public static void initialise() {
        if (!INITIALISED.compareAndSet(false, true)) {
            return;
        }

        Optional<Map.Entry<String, String>> detected = MOD_IDS.entrySet().stream()
                .filter(candidate -> ModList.get().isLoaded(candidate.getKey()))
                .findFirst();

        if (detected.isEmpty()) {
            LCLogger.debug("PaletteGuardCompat: no Lithium-style mod detected");
            return;
        }

        Map.Entry<String, String> entry = detected.get();
        detectedModName = entry.getValue();
        // The guard is turned on only when a listed mod is loaded and the setting allows it;
        // otherwise it stays off until forceEnable.
        paletteLockEnabled = C2MESettings.shouldGuardLithiumPalette();

    LCLogger.info("PaletteGuardCompat: detected " + detectedModName + " (modId=" + entry.getKey() + "); palette guard=" + paletteLockEnabled);

        if (paletteLockEnabled) {
            // Only report the current GenerationPlan controller state; nothing is enabled here.
            LCLogger.info("PaletteGuardCompat: palette writes will be synchronised; GenerationPlan deferral remains " +
                          (GenerationPlanController.isEnabled() ? "enabled" : "disabled"));
        }
    }

    /**
     * Force-enable the palette guard at runtime and report the GenerationPlan deferral state.
     */
    public static void forceEnable(String reason) {
        // Blank or null reasons are logged as "unknown".
        final String effectiveReason = (reason == null || reason.isBlank()) ? "unknown" : reason;
        // Overwrites the detected mod name with the reason, so getDetectedModName then returns the
        // reason, not a mod name.
        detectedModName = effectiveReason;
        // Logs the warning only on the first transition; repeated calls still log the deferral
        // state.
        if (!paletteLockEnabled) {
            paletteLockEnabled = true;
            LCLogger.warn("PaletteGuardCompat: force-enabled palette guard due to " + effectiveReason);
        }
        if (GenerationPlanController.isEnabled()) {
            LCLogger.info("PaletteGuardCompat: GenerationPlan deferral already enabled due to " + effectiveReason);
        } else {
            LCLogger.info("PaletteGuardCompat: GenerationPlan deferral not auto-enabled (reason=" + effectiveReason + ")");
        }
    }

    public static boolean shouldSynchronisePalette() {
        return paletteLockEnabled;
    }

    public static String getDetectedModName() {
        return detectedModName;
    }

    /**
     * Applies a block-state update to the provided {@link LevelChunkSection}, synchronising on the
     * section when the palette guard is enabled.
     *
    * @param section the chunk section to mutate
     * @param x local x coordinate (0-15)
     * @param y local y coordinate (0-15)
     * @param z local z coordinate (0-15)
    * @param state the desired state to write
    * @param moving flag passed straight through to the section
     * @return the previous state held at the specified coordinates
     */
    public static BlockState setBlockState(LevelChunkSection section, int x, int y, int z, BlockState state, boolean moving) {
        // Unguarded path: concurrent writers to the same section can race on its palette.
        if (!paletteLockEnabled) {
            return section.m_62991_(x, y, z, state, moving);
        }

        // Locks the section object itself, so only writers that also go through this method or
        // lock the same section are serialised.
        synchronized (section) {
            return section.m_62991_(x, y, z, state, moving);
        }
    }

}
