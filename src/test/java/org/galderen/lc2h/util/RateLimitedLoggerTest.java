/*
 * Checks that RateLimitedLogger.warn passes the first message of each key and drops repeats for an
 * interval that the 5.1 s wait outlasts. It then checks that the next message carries the count it
 * dropped, here the two of "second" and "third".
 */
package org.galderen.lc2h.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RateLimitedLoggerTest {
    @Test
    void logsOncePerKeyPerIntervalThenCountsWhatItDropped() throws Exception {
        LogCapture capture = LogCapture.attach();
        try {
            // A fresh key per run keeps state from earlier calls with the same key out of this
            // test.
            String key = "rate-test-" + System.nanoTime();
            RateLimitedLogger.warn(key, "first");
            RateLimitedLogger.warn(key, "second");
            RateLimitedLogger.warn(key, "third");
            RateLimitedLogger.warn(key + "-other", "other key");
            assertEquals(List.of("first", "other key"), capture.messages.stream().filter(m -> !m.contains("Log spam")).toList());

            Thread.sleep(5_100L);
            RateLimitedLogger.warn(key, "later");
            assertEquals("later (2 similar suppressed)", capture.messages.get(capture.messages.size() - 1));
        } finally {
            capture.detach();
        }
    }
}
