/*
 * Create-building command on the async base. doWork posts a queued notice, pauses 20 ms on the
 * worker thread, then posts a done notice; both messages go through the executor returned by the
 * source's m_81377_().
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandCreateBuildingAsync extends CommandAsyncBase {
    public CommandCreateBuildingAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    /**
     * Both messages are queued in order on the same executor, so queued always shows before done;
     * the sleep only delays the second post.
     */
    @Override
    protected void doWork() throws Exception {
        // Fire-and-forget queued notice
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("CreateBuilding queued...").m_130940_(ChatFormatting.GRAY), false));
        // Minimal background work placeholder
        Thread.sleep(20);
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("CreateBuilding done").m_130940_(ChatFormatting.GREEN), false));
    }
}
