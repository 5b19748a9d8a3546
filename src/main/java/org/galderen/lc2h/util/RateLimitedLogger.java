package org.galderen.lc2h.util;

import java.util.concurrent.ConcurrentHashMap;

import org.galderen.lc2h.logging.LCLogger;

/**
 * Warnings that would repeat every chunk: at most one per key per interval goes to LCLogger, and
 * the next one that does says how many were dropped in between.
 */
public final class RateLimitedLogger {
    private static final long INTERVAL_NANOS = 5_000_000_000L; // 5 s
    // Keys often embed a namespace or position; past this many the map is cleared rather than grown.
    private static final int MAX_KEYS = 1024;

    private static final ConcurrentHashMap<String, Window> windows = new ConcurrentHashMap<>();

    private RateLimitedLogger() {}

    public static void warn(String key, String message) {
        // Only a new key can trigger the clear, and the clear drops pending suppressed counts too.
        if (windows.size() >= MAX_KEYS && !windows.containsKey(key)) windows.clear();
        Window window = windows.computeIfAbsent(key, k -> new Window());
        long now = System.nanoTime();
        int dropped;
        synchronized (window) {
            // logged starts false, so the first warning for a key always passes. nanoTime is
            // compared by difference, which stays correct across wrap-around.
            if (window.logged && now - window.lastNanos < INTERVAL_NANOS) {
                window.suppressed++;
                return;
            }
            dropped = window.suppressed;
            window.suppressed = 0;
            window.lastNanos = now;
            window.logged = true;
        }
        // Logged outside the lock. Example: three dropped warnings give "msg (3 similar
        // suppressed)".
        LCLogger.warn(dropped > 0 ? message + " (" + dropped + " similar suppressed)" : message);
    }

    private static final class Window {
        boolean logged;
        long lastNanos;
        int suppressed;
    }
}
