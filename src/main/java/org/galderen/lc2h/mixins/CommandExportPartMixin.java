/*
 * Redirects the target command's run to CommandExportPartAsync when MultithreadingConfig has
 * threading enabled. Otherwise the original run proceeds untouched.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandExportPart;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandExportPartAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandExportPart.class, remap = false)
public class CommandExportPartMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // Setting the return value cancels the original run, which then reports 0. If any earlier
        // step throws, the exception is dropped, nothing is set, and the original run executes.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandExportPartAsync asyncCommand = new CommandExportPartAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
