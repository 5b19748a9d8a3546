/*
 * Test-fill command on the async base: a gray queued notice, a 20 ms pause on the worker thread,
 * then a green done notice, posted through the source's m_81377_() executor.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandTestFillAsync extends CommandAsyncBase {
    public CommandTestFillAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    @Override
    protected void doWork() throws Exception {
        // Both posts are queued in order, so queued always shows before done, and an interrupt
        // during the sleep leaves only the first notice sent.
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("TestFill queued...").m_130940_(ChatFormatting.GRAY), false));
        Thread.sleep(20);
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("TestFill done").m_130940_(ChatFormatting.GREEN), false));
    }
}
