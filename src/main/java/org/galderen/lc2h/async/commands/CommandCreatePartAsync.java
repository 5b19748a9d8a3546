/*
 * Create-part command on the async base: one gray notice, a 20 ms pause on the building pool, then
 * one green notice, both posted through the source's m_81377_() executor.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandCreatePartAsync extends CommandAsyncBase {
    public CommandCreatePartAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        super(context, player);
    }

    /**
     * An interrupt during Thread.sleep throws out of doWork into runAsync's catch, which calls
     * fallbackSync, and the done message is then never posted.
     */
    @Override
    protected void doWork() throws Exception {
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("CreatePart queued...").m_130940_(ChatFormatting.GRAY), false));
        Thread.sleep(20);
        context.getSource().m_81377_().execute(() ->
            context.getSource().m_288197_(() -> Component.m_237113_("CreatePart done").m_130940_(ChatFormatting.GREEN), false));
    }
}
