/*
 * Counts task failures in a fixed time window and switches the pool off through onDisable when the
 * count reaches failureThreshold or an OutOfMemoryError occurs. After retryDelayMs, a call to
 * maybeRetryEnable resets the state and runs onEnable; nothing here re-enables on its own.
 */
package org.galderen.lc2h.core.threading;

public class ThreadPoolErrorHandler {
    private final int failureThreshold;
    private final long failureWindowMs;
    private final long retryDelayMs;
    private final Runnable onDisable;
    private final Runnable onEnable;

    private volatile int windowFailures = 0;
    private volatile long windowStart = 0L;
    private volatile long disabledAt = -1L;
    private volatile boolean healthDisabled = false;

    public ThreadPoolErrorHandler(int failureThreshold, long failureWindowMs, long retryDelayMs, Runnable onDisable, Runnable onEnable) {
        this.failureThreshold = failureThreshold;
        this.failureWindowMs = failureWindowMs;
        this.retryDelayMs = retryDelayMs;
        this.onDisable = onDisable;
        this.onEnable = onEnable;
    }

    public void markTaskFailure(Throwable t) {
        if (t == null) return;
        long now = System.currentTimeMillis();
        // A new window opens at the first failure more than failureWindowMs after the last one
        // opened, and the initial windowStart of 0 makes the first failure open one. With a
        // threshold of 5 and 10000 ms, five failures within 10 s disable the pool, while a failure
        // 11 s after the window opened resets the count to 1.
        if (now - windowStart > failureWindowMs) {
            windowStart = now;
            windowFailures = 0;
        }
        windowFailures++;

        // An OutOfMemoryError disables at once, whatever the count.
        if (t instanceof OutOfMemoryError) {
            disable("OutOfMemoryError in async task");
            return;
        }

        if (windowFailures >= failureThreshold) {
            disable(windowFailures + " task failures within " + failureWindowMs + "ms");
        }
    }

    public void disable(String reason) {
        // Only the first call runs onDisable until maybeRetryEnable re-enables.
        if (healthDisabled) return;
        healthDisabled = true;
        disabledAt = System.currentTimeMillis();
        if (onDisable != null) {
            onDisable.run();
        }
    }

    public void maybeRetryEnable() {
        if (!healthDisabled) return;
        if (disabledAt < 0) return;
        long elapsed = System.currentTimeMillis() - disabledAt;
        // With retryDelayMs of 30000, a call 20 s after disabling does nothing and a call at 31 s
        // re-enables.
        if (elapsed < retryDelayMs) return;
        // attempt to re-enable
        healthDisabled = false;
        windowFailures = 0;
        windowStart = System.currentTimeMillis();
        disabledAt = -1L;
        if (onEnable != null) onEnable.run();
    }

    public boolean isHealthDisabled() {
        return healthDisabled;
    }
}
