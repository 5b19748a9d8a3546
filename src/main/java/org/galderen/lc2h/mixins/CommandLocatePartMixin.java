/*
 * When MultithreadingConfig has threading enabled, takes over the target command's run at its head
 * and passes the context and player to CommandLocatePartAsync. Otherwise the original run is
 * untouched.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandLocatePart;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandLocatePartAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandLocatePart.class, remap = false)
public class CommandLocatePartMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // The return value of 0 cancels the original run. If constructing or starting the async
        // command throws first, the exception is ignored and the original run proceeds instead.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandLocatePartAsync asyncCommand = new CommandLocatePartAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
