/*
 * Runs a task on PlannerThreadPool, blocks the caller until it finishes, and returns its result.
 */
package org.galderen.lc2h.async.terrain;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.galderen.lc2h.core.threading.PlannerThreadPool;

public class PlannerAnalyzerAsyncUtil {
    public static <T> T runAsyncWithFallback(Callable<T> task, Supplier<T> fallback) {
        try {
            return PlannerThreadPool.submitTask(task).get();
        } catch (InterruptedException | ExecutionException e) {
            return fallback.get();
        }
    }
}
