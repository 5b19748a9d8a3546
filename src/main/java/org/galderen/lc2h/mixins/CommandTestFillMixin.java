/*
 * When threading is enabled through MultithreadingConfig, intercepts the target command's run and
 * starts CommandTestFillAsync with the context and the source's player instead of running the
 * original body.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandTestFill;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandTestFillAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandTestFill.class, remap = false)
public class CommandTestFillMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // A return value of 0 cancels the original run. An exception from an earlier step is
        // dropped without setting one, so the original run then executes as usual.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandTestFillAsync asyncCommand = new CommandTestFillAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
