/*
 * Hooks an appender onto the root logger of the current Log4j context and keeps each formatted
 * message in a copy-on-write list, so tests can read the list while loggers add to it. detach()
 * removes the appender by its name, and both attach and detach call updateLoggers so the change
 * takes effect.
 */
package org.galderen.lc2h.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Collects the messages that reach the root logger, for tests that check what was logged.
 */
public final class LogCapture extends AbstractAppender {
    public final List<String> messages = new CopyOnWriteArrayList<>();

    private LogCapture() {
        // No filter and no layout; true makes Log4j ignore exceptions thrown while appending.
        super("LogCapture", null, null, true, Property.EMPTY_ARRAY);
    }

    public static LogCapture attach() {
        LogCapture capture = new LogCapture();
        capture.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(capture, null, null);
        context.updateLoggers();
        return capture;
    }

    public void detach() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().removeAppender(getName());
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        messages.add(event.getMessage().getFormattedMessage());
    }
}
