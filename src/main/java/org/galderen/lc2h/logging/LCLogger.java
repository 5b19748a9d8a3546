/*
 * Writes to a log4j logger named "LC2H". warn and both error overloads also build a gold-prefixed
 * chat line and queue it on the server thread. The server reference is handed over through
 * SERVER_LOCK: setServer publishes it and wakes every thread blocked in getServerOrWait, while
 * getServer and the chat path read the volatile field without locking. infoBox and printBootBanner
 * share one framing routine and differ only in the border character.
 */
package org.galderen.lc2h.logging;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.galderen.lc2h.config.MultithreadingConfig;

/**
 * The mod's one logger. Every method swallows its own failures, because logging is called from
 * catch blocks and worker threads where a throw would do more harm than a lost line. While a
 * server is set, warnings and errors are also sent to online operators in chat.
 */
public final class LCLogger {
    private static final Logger LOGGER = LogManager.getLogger("LC2H");
    /**
     * This lock is used only for the wait and notify handoff of the server reference.
     */
    private static final Object SERVER_LOCK = new Object();
    /**
     * The field is volatile, so a reader that does not take the lock still sees the latest
     * setServer. It is null until the first setServer call and after a setServer(null).
     */
    private static volatile MinecraftServer server;

    private LCLogger() {}

    public static void initialize() {
        info("LC2H logger initialized (debug=" + isDebugEnabled() + ")");
    }

    public static void info(String message) {
        try { LOGGER.info(message); } catch (Throwable ignored) {}
    }

    public static void warn(String message) {
        try { LOGGER.warn(message); } catch (Throwable ignored) {}
        sendToOperators(message, ChatFormatting.YELLOW);
    }

    /**
     * Filters by level here as well, since not every caller checks isDebugEnabled first.
     */
    public static void debug(String message) {
        try { if (LOGGER.isDebugEnabled()) LOGGER.debug(message); } catch (Throwable ignored) {}
    }

    public static void error(String message) {
        try { LOGGER.error(message); } catch (Throwable ignored) {}
        sendToOperators(message, ChatFormatting.RED);
    }

    public static void error(String message, Throwable throwable) {
        try { LOGGER.error(message, throwable); } catch (Throwable ignored) {}
        // The chat line gets the throwable's toString after a colon, for example "Save failed:
        // java.io.IOException: disk full", while the file log gets the full stack trace.
        sendToOperators(message + (throwable != null ? ": " + throwable : ""), ChatFormatting.RED);
    }

    public static boolean isDebugEnabled() {
        // If the check itself throws, the result is false, so callers skip building their debug
        // strings.
        try { return LOGGER.isDebugEnabled(); } catch (Throwable t) { return false; }
    }

    public static void infoBox(String title, String[] lines) {
        logFramed('-', title, lines);
    }

    public static void printBootBanner(String title, String[] lines) {
        logFramed('=', title, lines);
    }

    public static void logInitialization() {
        infoBox("LC2H Setup", new String[]{
            "Threading enabled: " + MultithreadingConfig.isThreadingEnabled(),
            "Noise/Building/Cache threads: " + MultithreadingConfig.NOISE_THREAD_COUNT + "/"
                + MultithreadingConfig.BUILDING_THREAD_COUNT + "/" + MultithreadingConfig.CACHE_THREAD_COUNT,
            "Precompute radius: " + MultithreadingConfig.PRECOMPUTE_RADIUS,
            "Power profile: " + MultithreadingConfig.POWER_PROFILE + (MultithreadingConfig.POWER_PROFILE_LOCKED ? " (locked)" : "")
        });
    }

    public static void setServer(MinecraftServer newServer) {
        synchronized (SERVER_LOCK) {
            server = newServer;
            // notifyAll wakes every waiter. Each waiter rechecks the field, so a setServer(null)
            // sends them back to waiting.
            SERVER_LOCK.notifyAll();
        }
    }

    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * Waits at most timeoutMillis for setServer; null on time-out or interrupt.
     */
    public static MinecraftServer getServerOrWait(long timeoutMillis) {
        // A negative timeout is clamped to zero, so with no server set the call returns null at
        // once.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        synchronized (SERVER_LOCK) {
            while (server == null) {
                long left = deadline - System.currentTimeMillis();
                // Returning here when no time is left also means wait is never called with 0,
                // which would mean waiting forever.
                if (left <= 0L) return null;
                try {
                    // wait releases the lock while it sleeps and waits only for the time that
                    // remains. The loop covers early wakeups.
                    SERVER_LOCK.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return server;
        }
    }

    // Every line of the block is padded to the widest one, so the frame closes on the right.
    private static void logFramed(char rule, String title, String[] lines) {
        try {
            int width = title.length();
            // String.valueOf turns a null line into "null", four characters wide, instead of
            // throwing.
            for (String line : lines) width = Math.max(width, String.valueOf(line).length());
            // Example: for the title "LC2H Setup", the width is 10, so the border is "+", then 12
            // rule characters, then "+". That matches the 14 characters of "| ", the padded text
            // and " |".
            String border = "+" + String.valueOf(rule).repeat(width + 2) + "+";
            StringBuilder sb = new StringBuilder("\n").append(border).append('\n')
                .append("| ").append(pad(title, width)).append(" |\n").append(border).append('\n');
            for (String line : lines) sb.append("| ").append(pad(String.valueOf(line), width)).append(" |\n");
            sb.append(border);
            // The whole frame goes out in one info call, so lines from other threads cannot
            // interleave with it.
            LOGGER.info(sb.toString());
        } catch (Throwable ignored) {}
    }

    private static String pad(String text, int width) {
        return text + " ".repeat(width - text.length());
    }

    // Chat belongs to the server thread, so the send is queued there.
    private static void sendToOperators(String message, ChatFormatting color) {
        // The volatile field is read once, so the null check and the later execute use the same
        // server even if setServer runs in between.
        MinecraftServer current = server;
        if (current == null) return;
        try {
            current.execute(() -> {
                // The inner try keeps a failed send from throwing out of a task on the server
                // thread.
                try {
                    for (ServerPlayer player : current.m_6846_().m_11314_()) {
                        if (player.m_20310_(2)) {
                            player.m_213846_(Component.m_237113_("[LC2H] ").m_130940_(ChatFormatting.GOLD)
                                .m_7220_(Component.m_237113_(message).m_130940_(color)));
                        }
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
}
