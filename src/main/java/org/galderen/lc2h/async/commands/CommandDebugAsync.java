/*
 * Debug command that does not use CommandAsyncBase. runAsync submits a task to the noise pool, and
 * that task only hands a callback to ServerRescheduler.runOnServer. The callback sends a fixed
 * feedback line and a ClientboundSystemChatPacket with the overlay flag set through
 * player.f_8906_.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.util.ServerRescheduler;

public class CommandDebugAsync {
    private final CommandContext<CommandSourceStack> context;
    private final ServerPlayer player;

    public CommandDebugAsync(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        this.context = context;
        this.player = player;
    }

    public void runAsync() {
        // No exceptionally handler is attached and the callback swallows its own exceptions, so a
        // failure here leaves no log entry.
        ThreadPoolManager.submitNoise(() -> ServerRescheduler.runOnServer(() -> {
            try {
                context.getSource().m_288197_(() -> Component.m_237113_("Debug run (async): not implemented"), false);
                // Skipped when player is null; a failure sending the packet is ignored, so the
                // feedback line above is still sent.
                try { if (player != null) player.f_8906_.m_9829_(new ClientboundSystemChatPacket(Component.m_237113_("LCAsync: OK"), true)); } catch (Throwable ignored) {}
            } catch (Exception ignored) {}
        }));
    }
}
