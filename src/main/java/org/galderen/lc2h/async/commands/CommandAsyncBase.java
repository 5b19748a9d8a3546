/*
 * Base for commands whose work runs on ThreadPoolManager's building pool: subclasses implement
 * doWork, and runAsync submits it. fallbackSync is used instead when threading is off or doWork
 * throws. Chat output has to go back through the executor returned by the source's m_81377_(), as
 * the subclasses do. redispatchOnServer runs the raw command text again through that same
 * executor.
 */
package org.galderen.lc2h.async.commands;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.logging.LCLogger;

public abstract class CommandAsyncBase {
    protected final CommandContext<CommandSourceStack> context;
    /**
     * player may be null; nothing in this class dereferences it.
     */
    protected final ServerPlayer player;

    public CommandAsyncBase(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        this.context = context;
        this.player = player;
    }

    /**
     * Returns at once and nothing awaits the result. Throwables from doWork are caught inside the
     * task and turned into fallbackSync, so the exceptionally handler mainly sees failures outside
     * doWork.
     */
    public void runAsync() {
        if (!ThreadPoolManager.isEnabled()) {
            fallbackSync();
            return;
        }

        ThreadPoolManager.submitBuilding(() -> {
            try {
                doWork();
            } catch (Throwable t) {
                LCLogger.warn("Async command failed: " + t.getMessage());
                fallbackSync();
            }
            return null;
        }).exceptionally(throwable -> {
            LCLogger.warn("Failed to submit async command: " + throwable.getMessage());
            return null;
        });
    }

    // Heavy work goes here, no Minecraft world mutations allowed
    protected abstract void doWork() throws Exception;

    /**
     * The default only queues an empty task, so a command run with threading disabled produces no
     * output unless this method is overridden.
     */
    protected void fallbackSync() {
        try {
            // Schedule work back onto server thread if possible
            context.getSource().m_81377_().execute(() -> {
                // Nothing to run by default; subclasses may override
            });
        } catch (Exception e) {
            LCLogger.warn("Cannot schedule fallback on server thread: " + e.getMessage());
        }
    }

    // Default redispatch helper for vanilla behavior
    protected void redispatchOnServer() {
        try {
            // The input string is captured before scheduling and dispatched again with the same
            // source, so the command runs a second time from scratch. Any hook that routes this
            // command here must let that second run through, or it will be sent back again.
            final String raw = context.getInput();
            context.getSource().m_81377_().execute(() -> {
                try {
                    context.getSource().m_81377_().m_129892_().m_82094_().execute(raw, context.getSource());
                } catch (Exception e) {
                    LCLogger.warn("Redispatch failed: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            LCLogger.warn("Cannot schedule redispatch on server thread: " + e.getMessage());
        }
    }
}
