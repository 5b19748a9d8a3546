/*
 * Runs work on a caller-supplied Executor and falls back to running it on the calling thread when
 * the asynchronous path fails.
 */
package org.galderen.lc2h.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.galderen.lc2h.logging.LCLogger;

/**
 * Generic async helpers with synchronous fallbacks
 */
public class AsyncUtil {

    // Run a supplier with timeout fallback
    public static <T> T runAsyncWithFallback(Supplier<T> task, Supplier<T> fallback, Executor executor) {
        // Blocks the caller for up to 5 seconds. A timeout, an exception from the task or a
        // rejected submission all return fallback.get() instead. CompletableFuture.get does not
        // cancel on timeout, so a timed-out task may keep running alongside the fallback.
        try {
            CompletableFuture<T> future = CompletableFuture.supplyAsync(task, executor);
            return future.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LCLogger.warn("Async task failed, running fallback: " + e.getMessage());
            return fallback.get();
        }
    }

    // Run generic runnable safely
    public static void runAsync(Runnable task, Executor executor) {
        try {
            // Only a throw from execute itself, such as a rejection by a shut-down pool, triggers
            // the synchronous run on this thread. Exceptions thrown inside the task after a
            // successful hand-off are not seen here.
            executor.execute(task);
        } catch (Exception e) {
            LCLogger.warn("Async runnable failed: " + e.getMessage());
            task.run(); // fallback sync
        }
    }
}
