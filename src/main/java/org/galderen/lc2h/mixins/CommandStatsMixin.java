/*
 * Swaps the target command's run for CommandStatsAsync when threading is enabled in
 * MultithreadingConfig. When threading is disabled, the early return lets the original run go
 * ahead.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandStats;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandStatsAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandStats.class, remap = false)
public class CommandStatsMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        // The original run is cancelled only once the return value of 0 is set. If any earlier
        // call throws, the exception is ignored and the original run still executes.
        try {
            ServerPlayer player = context.getSource().m_81375_();
            CommandStatsAsync asyncCommand = new CommandStatsAsync(context, player);
            asyncCommand.runAsync();
            cir.setReturnValue(0);
        } catch (Exception e) {
        }
    }
}
