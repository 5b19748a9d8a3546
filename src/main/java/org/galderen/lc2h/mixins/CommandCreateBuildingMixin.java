/*
 * Runs the Lost Cities create-building command asynchronously when multithreading is enabled in
 * config. The command's run is intercepted at its start and handed, with the calling player, to
 * CommandCreateBuildingAsync, and the original run is skipped.
 */
package org.galderen.lc2h.mixins;

import com.mojang.brigadier.context.CommandContext;

import mcjty.lostcities.commands.CommandCreateBuilding;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.async.commands.CommandCreateBuildingAsync;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = CommandCreateBuilding.class, remap = false)
public class CommandCreateBuildingMixin {

    @Inject(method = "run", at = @At("HEAD"), cancellable = true)
    private void onRun(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        // With threading off nothing is set, so the original command runs.
        if (!MultithreadingConfig.isThreadingEnabled()) {
            return;
        }

        try {
            // If getting the player, building the async command or starting it throws an
            // Exception, no return value is set and the original run executes instead. Errors are
            // not caught.
            ServerPlayer player = context.getSource().m_81375_();
            CommandCreateBuildingAsync asyncCommand = new CommandCreateBuildingAsync(context, player);
            asyncCommand.runAsync();
            // Setting the return value cancels the original run. 0 is returned whatever the async
            // work later does.
            cir.setReturnValue(0); // Return immediately, async execution handles it
        } catch (Exception e) {
            // If async fails, fall back to original
        }
    }
}
