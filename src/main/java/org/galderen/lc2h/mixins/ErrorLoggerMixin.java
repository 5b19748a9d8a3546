/*
 * While ServerLifecycleHooks has no current server, report is cancelled and its message goes to
 * RateLimitedLogger under the key lostcities-error-report with an [LC2H-FIX] prefix. Once a server
 * is running, the original report proceeds.
 */
package org.galderen.lc2h.mixins;

import net.minecraftforge.server.ServerLifecycleHooks;

import org.galderen.lc2h.util.RateLimitedLogger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.ErrorLogger", remap = false)
public class ErrorLoggerMixin {

    @Inject(method = "report", at = @At("HEAD"), cancellable = true)
    private static void lcmulti$guardReport(String message, CallbackInfo ci) {
        try {
            // If this check itself throws, the callback stays uncancelled and the original report
            // runs.
            boolean serverPresent = ServerLifecycleHooks.getCurrentServer() != null;
            if (!serverPresent) {
                try {
                    RateLimitedLogger.warn("lostcities-error-report", "[LC2H-FIX] " + message);
                } catch (Throwable ignored) {
                }
                ci.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
