/*
 * Hands every call to the static getOrCreate of the target class to MultiChunkOptimizer at its
 * head.
 */
package org.galderen.lc2h.mixins;

import org.galderen.lc2h.async.noise.MultiChunkOptimizer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mcjty.lostcities.worldgen.lost.MultiChunk", remap = false)
public class MultiChunkMixin {

    @Inject(method = "getOrCreate", at = @At("HEAD"), cancellable = true)
    private static void optimizeGetOrCreate(@Coerce Object provider, @Coerce Object coord, CallbackInfoReturnable<Object> cir) {

        // The cancellable callback is passed along. Unless the handler sets a return value, the
        // original getOrCreate runs afterwards.
        MultiChunkOptimizer.handleGetOrCreate(provider, coord, cir);
    }
}
