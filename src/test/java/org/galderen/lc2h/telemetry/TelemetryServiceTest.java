/*
 * Checks that scheduler telemetry reports submit and execution rates as the change in running
 * totals between two snapshots, divided by the seconds between their timestamps. After
 * StandInServer.get(), the test waits for a new baseline snapshot, submits 40 no-op chunk tasks,
 * waits for the next snapshot and compares its rates with totals and timestamps.
 */
package org.galderen.lc2h.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.PriorityScheduler;
import org.galderen.lc2h.core.async.PriorityTaskType;
import org.junit.jupiter.api.Test;

class TelemetryServiceTest {
    /**
     * Polls every 25 ms, up to 100 times (about 2.5 s), for a snapshot that is a different object
     * from after, compared by identity; returns null if none arrives.
     */
    private static SchedulerSnapshot nextSnapshot(SchedulerSnapshot after) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            SchedulerSnapshot s = TelemetryService.latest();
            if (s != null && s != after) return s;
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    void ratesComeFromTheChangeBetweenTwoSamplesOfTheRunningScheduler() throws Exception {
        StandInServer.get();
        PriorityScheduler ps = AsyncManager.getPriorityScheduler();
        assertNotNull(ps);

        SchedulerSnapshot before = nextSnapshot(null);
        assertNotNull(before);
        before = nextSnapshot(before);
        for (int i = 0; i < 40; i++) ps.submitForChunk("telemetry-test", i * 16, 5_000_000, PriorityTaskType.OTHER, 1.0, () -> {});
        SchedulerSnapshot after = nextSnapshot(before);
        assertNotNull(after);

        long submitted = after.submittedTotal - before.submittedTotal;
        assertTrue(submitted >= 40, "submitted " + submitted);
        double seconds = (after.timestampMillis - before.timestampMillis) / 1000.0;
        // For example, 40 more submissions between timestamps 2000 ms apart give 20 per second.
        assertEquals(submitted / seconds, after.submitRatePerSec, 0.01);
        assertEquals((after.executedTotal - before.executedTotal) / seconds, after.execRatePerSec, 0.01);
        assertTrue(after.executedTotal <= after.submittedTotal);
    }
}
