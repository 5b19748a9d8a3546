/*
 * Hooks the start of CityPlan.analyze to prefetch building info for the coordinate being analyzed,
 * then lets analyze run as usual.
 */
package org.galderen.lc2h.mixins;

import org.galderen.lc2h.async.terrain.BuildingInfoOptimizer;
import org.galderen.lc2h.logging.LCLogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mcjty.lostcities.worldgen.lost.cityassets.CityPlan", remap = false)
public class CityPlannerMixin {

    /**
     * Cancellable, but the hook never sets a return value or cancels, so analyze always proceeds.
     */
    @Inject(method = "analyze", at = @At("HEAD"), cancellable = true)
    private void optimizeAnalyze(Object provider, Object coordinate, CallbackInfoReturnable<Object> cir) {
        try {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("CityPlannerMixin.optimizeAnalyze called");
            // Best-effort: prefetch building info for the coordinate. The original
            // method still runs unchanged.
            try {
                // A prefetch failure is logged only at debug level, with its message.
                BuildingInfoOptimizer.prefetchGetBuildingInfo(coordinate, provider);
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) LCLogger.debug("CityPlannerMixin prefetch failed: " + t.getMessage());
            }
        } catch (Exception e) {
            // Reached only if the debug check or debug log itself throws an Exception; the outer
            // catch does not take Errors.
            LCLogger.warn("Failed to optimize city plan analysis: " + e.getMessage());
        }
    }
}
