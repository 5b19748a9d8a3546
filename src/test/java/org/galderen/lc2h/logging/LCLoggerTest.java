/*
 * Checks LCLogger's two outputs. Warnings and errors are echoed into the chat of the player from
 * dev(), while info messages stay out of chat. Once the spam filter is installed, repeats of one
 * message are dropped, but the message passes again after a different message has been logged in
 * between.
 */
package org.galderen.lc2h.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.util.LogCapture;
import org.junit.jupiter.api.Test;

class LCLoggerTest {
    @Test
    void warningsAndErrorsReachOperatorsInChat() throws Exception {
        ServerPlayer dev = StandInServer.dev();
        List<String> chat = new CopyOnWriteArrayList<>();
        dev.setOutput(chat::add);
        try {
            LCLogger.info("info stays in the log");
            LCLogger.warn("warn for operators");
            LCLogger.error("error for operators", new IllegalStateException("boom"));
            long deadline = System.currentTimeMillis() + 2000L;
            while (chat.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            Thread.sleep(200);
            // Keeps only the lines that match the test's own messages, since other chat can
            // arrive. The error line carries the exception's text after a colon.
            assertEquals(List.of("[LC2H] warn for operators", "[LC2H] error for operators: java.lang.IllegalStateException: boom"),
                chat.stream().filter(m -> m.contains("operators") || m.contains("log")).toList());
        } finally {
            dev.setOutput(System.out::println);
        }
    }

    @Test
    void spamFilterDropsRepeatsOfTheSameMessage() {
        LogSpamFilterInstaller.install();
        LogCapture capture = LogCapture.attach();
        try {
            // The nanoTime suffix makes the message unique, so filter state left from earlier
            // tests cannot drop its first occurrence.
            String message = "repeated " + System.nanoTime();
            for (int i = 0; i < 3; i++) LCLogger.info(message);
            LCLogger.info("another");
            LCLogger.info(message);
            // The three identical calls give one line, and the same text passes again after
            // "another".
            assertEquals(List.of(message, "another", message), capture.messages);
        } finally {
            capture.detach();
        }
    }
}
