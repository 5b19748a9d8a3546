/*
 * Sends the Lost Cities create-part command to CommandCreatePartAsync when multithreading is
 * enabled. The original run is cancelled with result 0 once the async command has started.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandCreatePart;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandCreatePartAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandCreatePart.class, remap = false)
public class CommandCreatePartMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        // Threading disabled: return without touching cir, so the original run executes.
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        try {
            // An Exception from any of these three steps leaves cir unset, so the original run
            // executes. An Error still propagates.
            ServerPlayer player = context.getSource().m_81375_();
            CommandCreatePartAsync asyncCommand = new CommandCreatePartAsync(context, player);
            asyncCommand.runAsync();
            // Cancels the original run. 0 is returned before the async work finishes.
            cir.setReturnValue(0);
        } catch (Exception e) {
            // If async fails, fall back to original
        }
    }
}
