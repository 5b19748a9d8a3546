/*
 * Diverts the target command's run to CommandMapAsync if MultithreadingConfig reports threading
 * enabled, so the original body is skipped. With threading disabled, nothing changes.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandMapAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandMap.class, remap = false)
public class CommandMapMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // setReturnValue(0) both cancels the original run and fixes its result at 0. An exception
        // thrown earlier is swallowed, which leaves the callback uncancelled so the original run
        // executes.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandMapAsync asyncCommand = new CommandMapAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
