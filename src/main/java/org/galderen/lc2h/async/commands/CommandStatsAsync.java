/*
 * Stats command on the async base: doWork posts a gathering notice, waits 40 ms on the building
 * pool, then posts a fixed result line.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandStatsAsync extends CommandAsyncBase {
    public CommandStatsAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    @Override
    protected void doWork() throws Exception {
        context.getSource().m_81377_().execute(() -> context.getSource().m_288197_(() -> Component.m_237113_("Gathering stats in background...").m_130940_(ChatFormatting.GRAY), false));
        // The final "Stats: OK" text is constant and carries no gathered values; only the 40 ms
        // delay separates it from the first notice.
        Thread.sleep(40);
        context.getSource().m_81377_().execute(() -> context.getSource().m_288197_(() -> Component.m_237113_("Stats: OK").m_130940_(ChatFormatting.GREEN), false));
    }
}
