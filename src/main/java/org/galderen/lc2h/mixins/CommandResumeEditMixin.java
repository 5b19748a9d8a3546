/*
 * Takes over the target command's run with CommandResumeEditAsync while MultithreadingConfig
 * reports threading enabled, giving it the command context and the source's player. When threading
 * is off, the original run is untouched.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandResumeEdit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandResumeEditAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandResumeEdit.class, remap = false)
public class CommandResumeEditMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // Setting 0 as the return value cancels the original run. Should any step before it throw,
        // the exception is dropped and the original run proceeds normally.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandResumeEditAsync asyncCommand = new CommandResumeEditAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
