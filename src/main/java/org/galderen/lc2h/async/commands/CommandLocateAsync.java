package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.logging.LCLogger;

/**
 * Acknowledges a locate request right away, then re-dispatches the original
 * command input on the server thread from a background task.
 */
public class CommandLocateAsync {
    private static final ThreadLocal<Boolean> REDISPATCHING = ThreadLocal.withInitial(() -> false);

    public static boolean isRedispatching() {
        return REDISPATCHING.get();
    }

    /**
     * Called on the server thread; it replies at once and then hands the command back to the
     * server through the pool.
     */
    public static void handle(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        final CommandSourceStack source = context.getSource();

        // Give immediate feedback and return fast
        source.m_288197_(() -> Component.m_237113_("Searching...").m_130940_(ChatFormatting.GRAY), false);

        // Submit background work
        ThreadPoolManager.submitBuilding(() -> {
            // Re-dispatch original command on server thread
            try {
                // Only the raw input string is captured; it is parsed again against the same
                // source when redispatched.
                final String rawInput = context.getInput();
                source.m_81377_().execute(() -> {
                    try {
                        // The flag lets CommandLocateMixin pass this run to the original
                        // handling; routed back here it would loop forever.
                        REDISPATCHING.set(true);
                        try { source.m_81377_().m_129892_().m_82094_().execute(rawInput, source); } finally { REDISPATCHING.remove(); }
                    } catch (Exception e) {
                        LCLogger.warn("Failed to re-dispatch locate command: " + e.getMessage());
                        try { source.m_81352_(Component.m_237113_("Locate failed: " + e.getMessage())); } catch (Exception ignored) {}
                    }
                });
            } catch (Exception e) {
                LCLogger.warn("Cannot schedule re-dispatch of locate: " + e.getMessage());
            }
            return null;
        }).exceptionally(throwable -> {
            LCLogger.warn("Submit locate task failed: " + throwable.getMessage());
            return null;
        });
    }
}
