/*
 * Sends the target command's run to CommandLocateAsync.handle when threading is enabled in
 * MultithreadingConfig, and returns 0 in place of the original result.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandLocate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandLocateAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandLocate.class, remap = false)
public class CommandLocateMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        // The original run is also left to execute while CommandLocateAsync.isRedispatching() is
        // true, so a run call made in that state is not intercepted a second time.
        if (!MultithreadingConfig.isThreadingEnabled() || CommandLocateAsync.isRedispatching()) {
            return;
        }

        // If anything throws before the return value is set, the exception is dropped and the
        // original run executes.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandLocateAsync.handle(context, player);
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
