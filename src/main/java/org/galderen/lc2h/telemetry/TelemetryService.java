package org.galderen.lc2h.telemetry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.PriorityScheduler;
import org.galderen.lc2h.logging.LCLogger;

/**
 * Samples the priority scheduler once a second and publishes the newest snapshot, the single
 * source the HUD and the stats commands read.
 */
public final class TelemetryService {
    private static final long SAMPLE_INTERVAL_MILLIS = 1000L;
    private static final AtomicBoolean started = new AtomicBoolean(false);
    private static volatile SchedulerSnapshot latest;

    private TelemetryService() {}

    /**
     * Idempotent; the sampler thread is a daemon, so it never keeps the JVM alive.
     */
    public static void start() {
        if (!started.compareAndSet(false, true)) return;
        ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LC2H-Telemetry");
            t.setDaemon(true);
            return t;
        });
        // The first sample comes after one second, not at once, so latest() is null until then.
        sampler.scheduleAtFixedRate(TelemetryService::sample, SAMPLE_INTERVAL_MILLIS, SAMPLE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The newest snapshot, or null before the first sample.
     */
    public static SchedulerSnapshot latest() {
        return latest;
    }

    // With no scheduler nothing is published. The first sample has no previous one, so its rates
    // are zero.
    private static void sample() {
        // Catches everything, because an exception escaping a scheduleAtFixedRate task cancels all
        // later runs.
        try {
            PriorityScheduler ps = AsyncManager.getPriorityScheduler();
            if (ps == null) return;
            long now = System.currentTimeMillis();
            long submitted = ps.getTasksSubmitted();
            long executed = ps.getTasksExecuted();
            long dropped = ps.getDropped();
            long bgSubmitted = ps.getBackgroundSubmittedCount();
            // Only the sampler thread writes latest, so reading and then replacing it needs no
            // lock.
            SchedulerSnapshot prev = latest;
            // At least 1 ms, so two samples in the same millisecond do not divide by zero.
            // Example: 1500 then 2000 submitted, 1000 ms apart, gives 500 per second.
            double seconds = prev == null ? 0.0 : Math.max(1, now - prev.timestampMillis) / 1000.0;
            latest = new SchedulerSnapshot(now, submitted, executed,
                ps.getForegroundExecuted(), ps.getBackgroundExecuted(), dropped,
                ps.getDuplicatesCancelled(), bgSubmitted,
                ps.getPendingUniqueCount(), ps.getBackgroundQueueSize(),
                prev == null ? 0.0 : (submitted - prev.submittedTotal) / seconds,
                prev == null ? 0.0 : (executed - prev.executedTotal) / seconds,
                prev == null ? 0.0 : (dropped - prev.droppedTotal) / seconds,
                prev == null ? 0.0 : (bgSubmitted - prev.backgroundSubmittedTotal) / seconds);
        } catch (Throwable t) {
            if (LCLogger.isDebugEnabled()) LCLogger.debug("Telemetry sample failed: " + t.getMessage());
        }
    }
}
