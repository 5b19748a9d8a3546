/*
 * Adds two hooks to the target noise class that act only once AsyncManager is initialized. One
 * lets NoiseChunkOptimizer answer preliminarySurfaceLevel before the original runs. The other lets
 * it precompute noise after initializeForFirstCellX finishes.
 */
package org.galderen.lc2h.mixins;

import org.galderen.lc2h.async.noise.NoiseChunkOptimizer;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.logging.LCLogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mcjty.lostcities.worldgen.NoiseChunkOpt", remap = false)
public class NoiseChunkOptMixin {

    /**
     * Static, so it is shared by all instances and the early-access warning is logged once.
     */
    private static boolean earlyInitWarningLogged = false;

    /**
     * The first call before initialization also logs the warning. Every later call simply returns
     * AsyncManager.isInitialized().
     */
    private boolean isSafeToInject() {
        if (!AsyncManager.isInitialized() && !earlyInitWarningLogged) {
            LCLogger.warn("NoiseChunkOpt is being accessed before AsyncManager is initialized! Some optimizations will be skipped.");
            earlyInitWarningLogged = true;
            return false;
        }
        return AsyncManager.isInitialized();
    }

    @Inject(method = "preliminarySurfaceLevel", at = @At("HEAD"), cancellable = true)
    private void optimizePreliminarySurfaceLevel(int pX, int pZ, CallbackInfoReturnable<Integer> cir) {
        if (!isSafeToInject()) return;

        try {

            // this is the target object at runtime. If the handler sets a return value, the
            // original method is skipped. If the handler throws, the error is logged and the
            // original runs.
            NoiseChunkOptimizer.handlePreliminarySurfaceLevel(this, pX, pZ, cir);
        } catch (Exception e) {
            LCLogger.error("Error in NoiseChunkOptMixin.optimizePreliminarySurfaceLevel: " + e.getMessage(), e);
        }
    }

    @Inject(method = "initializeForFirstCellX", at = @At("TAIL"))
    private void precomputeNoise(CallbackInfo ci) {
        if (!isSafeToInject()) return;

        try {

            NoiseChunkOptimizer.precomputeNoiseData(this);
        } catch (Exception e) {
            LCLogger.error("Error in NoiseChunkOptMixin.precomputeNoise: " + e.getMessage(), e);
        }
    }
}
