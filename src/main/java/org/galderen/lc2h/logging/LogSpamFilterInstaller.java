package org.galderen.lc2h.logging;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Adds a root log filter that lets the first of a run of identical messages through and drops its
 * repeats within a short window. Never throws: a throw here would disable all threading.
 */
public final class LogSpamFilterInstaller {
    private static final long REPEAT_WINDOW_MILLIS = 2000L;
    private static final AtomicBoolean installed = new AtomicBoolean(false);

    private LogSpamFilterInstaller() {}

    public static void install() {
        // Set before the attempt, so a failed install is not retried.
        if (!installed.compareAndSet(false, true)) return;
        try {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            config.getRootLogger().addFilter(new RepeatFilter());
            // Loggers already built keep the old configuration until this call.
            context.updateLoggers();
            LCLogger.info("Log spam filter installed");
        } catch (Throwable t) {
            LCLogger.warn("Log spam filter not installed: " + t.getMessage());
        }
    }

    /**
     * A message counts as a repeat when logger, level and text all match the previous one. The
     * window runs from the first of the run, so a message repeated without end still gets through
     * once per window.
     */
    static final class RepeatFilter extends AbstractFilter {
        private String lastKey;
        private long windowStart;

        RepeatFilter() {
            // A match passes the event on as NEUTRAL; a repeat is denied.
            super(Filter.Result.NEUTRAL, Filter.Result.DENY);
        }

        /**
         * Synchronized because events arrive from every logging thread. Only the last key is kept,
         * so A, B, A all pass. The key uses the formatted text, so one message with different
         * arguments is not a repeat.
         */
        @Override
        public synchronized Result filter(LogEvent event) {
            String key = event.getLoggerName() + '|' + event.getLevel() + '|' + event.getMessage().getFormattedMessage();
            long now = System.currentTimeMillis();
            // Example: one message at 0, 500 and 1900 ms passes once. At 2100 ms it passes again
            // and opens a new window.
            if (key.equals(lastKey) && now - windowStart < REPEAT_WINDOW_MILLIS) {
                return onMismatch;
            }
            lastKey = key;
            windowStart = now;
            return onMatch;
        }
    }
}
