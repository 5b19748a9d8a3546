/*
 * Locate-part command on the async base: doWork posts a running notice, sleeps 30 ms on the
 * building pool, then posts a done notice through the source's m_81377_() executor.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandLocatePartAsync extends CommandAsyncBase {
    public CommandLocatePartAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    /**
     * The 30 ms pause here is longer than the 20 ms used by the sibling commands. An interrupt
     * during it skips the done notice and sends control to fallbackSync in CommandAsyncBase.
     */
    @Override
    protected void doWork() throws Exception {
        // Minimal example: background info then completion message on server thread
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("LocatePart running async...").m_130940_(ChatFormatting.GRAY), false));
        // Simulate light background work
        Thread.sleep(30);
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("LocatePart done").m_130940_(ChatFormatting.GREEN), false));
    }
}
