/*
 * Replaces the target command's run with CommandListPartsAsync whenever MultithreadingConfig says
 * threading is enabled. With threading off, the injection returns early and the original run is
 * left alone.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandListParts;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandListPartsAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandListParts.class, remap = false)
public class CommandListPartsMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // Calling setReturnValue cancels the original method and makes run return 0 right away. An
        // exception from any step before that is swallowed, so no value is set and the original
        // run goes ahead.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandListPartsAsync asyncCommand = new CommandListPartsAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
