/*
 * Holds fourteen final values. TelemetryService.sample builds each snapshot in one constructor
 * call and publishes it through a volatile field, so readers never see a half-filled snapshot.
 */
package org.galderen.lc2h.telemetry;

/**
 * One immutable sample of the priority scheduler: running totals, queue sizes, and per-second
 * rates over the interval since the previous sample.
 */
public final class SchedulerSnapshot {
    /**
     * This is wall-clock milliseconds. The next sample uses it to get the elapsed time, floored at
     * 1 ms.
     */
    public final long timestampMillis;
    public final long submittedTotal;
    public final long executedTotal;
    public final long foregroundExecuted;
    public final long backgroundExecuted;
    public final long droppedTotal;
    public final long duplicatesCancelled;
    public final long backgroundSubmittedTotal;
    /**
     * This field and backgroundQueue are point-in-time sizes, not running totals.
     */
    public final int pendingUnique;
    public final int backgroundQueue;
    /**
     * Each rate is the difference of one total over the seconds since the previous snapshot. For
     * example, 500 submitted now and 200 before, 1000 ms apart, gives 300.0 per second. All four
     * rates are 0.0 in the first snapshot.
     */
    public final double submitRatePerSec;
    public final double execRatePerSec;
    public final double dropRatePerSec;
    public final double backgroundSubmitRatePerSec;

    public SchedulerSnapshot(long timestampMillis, long submittedTotal, long executedTotal,
                             long foregroundExecuted, long backgroundExecuted, long droppedTotal,
                             long duplicatesCancelled, long backgroundSubmittedTotal,
                             int pendingUnique, int backgroundQueue,
                             double submitRatePerSec, double execRatePerSec,
                             double dropRatePerSec, double backgroundSubmitRatePerSec) {
        this.timestampMillis = timestampMillis;
        this.submittedTotal = submittedTotal;
        this.executedTotal = executedTotal;
        this.foregroundExecuted = foregroundExecuted;
        this.backgroundExecuted = backgroundExecuted;
        this.droppedTotal = droppedTotal;
        this.duplicatesCancelled = duplicatesCancelled;
        this.backgroundSubmittedTotal = backgroundSubmittedTotal;
        this.pendingUnique = pendingUnique;
        this.backgroundQueue = backgroundQueue;
        this.submitRatePerSec = submitRatePerSec;
        this.execRatePerSec = execRatePerSec;
        this.dropRatePerSec = dropRatePerSec;
        this.backgroundSubmitRatePerSec = backgroundSubmitRatePerSec;
    }
}
