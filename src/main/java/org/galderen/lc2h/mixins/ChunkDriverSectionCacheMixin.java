/*
 * Keeps chunk objects out of the Lost Cities section cache. Before SectionCache.put stores a
 * value, the value's runtime class name is checked, and the put is cancelled when that name looks
 * like a chunk type.
 */
package org.galderen.lc2h.mixins;

import org.galderen.lc2h.logging.LCLogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.ChunkDriver$SectionCache", remap = false)
public class ChunkDriverSectionCacheMixin {

    @Inject(method = "put", at = @At("HEAD"), cancellable = true, remap = false)
    private void lcmulti$protectStore(@Coerce Object key, @Coerce Object value, CallbackInfo ci) {
        // Drop values that look like chunk objects instead of storing them (logged at debug).
        if (value == null) return;
        // A null value returns before this point and is stored by the original put. Matching is by
        // substring of the fully qualified class name, and the key is never inspected.
        String cn = value.getClass().getName();
        if (cn.contains("net.minecraft.world.level.chunk") || cn.contains("ChunkAccess") || cn.contains("LevelChunk")) {
            try {
                if (LCLogger.isDebugEnabled()) LCLogger.debug("ChunkDriver.SectionCache.put dropping chunk-like object: " + cn);
            } catch (Throwable ignored) {}
            // Cancelling makes put return without storing, leaving the cache unchanged.
            ci.cancel();
        }
    }

    @Inject(method = "generate", at = @At("HEAD"), cancellable = true)
    private void lcmulti$rescheduleSectionGenerate(CallbackInfo ci) {
    }
}
