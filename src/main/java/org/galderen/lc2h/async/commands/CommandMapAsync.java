/*
 * Map command on the async base: doWork posts a start notice, waits 50 ms on the building pool,
 * then posts a completion line with a chunk count.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandMapAsync extends CommandAsyncBase {
    public CommandMapAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    @Override
    protected void doWork() throws Exception {
        context.getSource().m_81377_().execute(() -> context.getSource().m_288197_(() -> Component.m_237113_("Generating map in background...").m_130940_(ChatFormatting.GRAY), false));
        // The lambda below captures processed, so it must stay effectively final; because nothing
        // changes it, the message reads "(0 chunks processed)".
        int processed = 0;
        Thread.sleep(50);
        context.getSource().m_81377_().execute(() -> context.getSource().m_288197_(() -> Component.m_237113_("Map generation done (" + processed + " chunks processed)").m_130940_(ChatFormatting.GREEN), false));
    }
}
