/*
 * Two concurrency checks. First, PriorityScheduler with one worker must hold a task that arrives
 * while that worker is blocked exactly once in its priority queue, and run it once the worker is
 * free. Second, AsyncManager.cleanupOldEntries must complete a precomputation still waiting behind
 * a blocked one, rather than leave its future pending. In both tests a latch blocks the first
 * task, and a finally block releases it even if an assertion fails.
 */
package org.galderen.lc2h.core.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galderen.lc2h.StandInServer;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.util.ChunkCoord;
import org.junit.jupiter.api.Test;

class PrioritySchedulerTest {
    @Test
    void aTaskWaitingForABusyWorkerIsQueuedOnceAndStillRuns() throws Exception {
        PriorityScheduler scheduler = new PriorityScheduler(1, 1, 1, 50, 128);
        scheduler.start();
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        try {
            scheduler.submit(new PriorityTask(1L, PriorityTaskType.NOISE, 0.9, () -> {
                try { busy.await(); } catch (InterruptedException ignored) {}
            }));
            // Gives the worker time to pick up the blocking task, so the second task finds it
            // busy.
            Thread.sleep(100);
            scheduler.submit(new PriorityTask(2L, PriorityTaskType.NOISE, 0.9, ran::countDown));
            // Several housekeeping ticks promote the waiting task.
            Thread.sleep(700);
            // After several housekeeping passes, the waiting task must be in the queue once, not
            // enqueued again by each pass.
            assertEquals(1, scheduler.getPriorityQueueSize());
        } finally {
            busy.countDown();
        }
        // Released by the finally block above, so the queued task must then run within 3 s.
        assertTrue(ran.await(3, TimeUnit.SECONDS));
        scheduler.stop();
    }

    @Test
    void aPrecomputeStillQueuedWhenCleanedUpIsCancelledNotStranded() throws Exception {
        StandInServer.get();
        CountDownLatch hold = new CountDownLatch(1);
        try {
            // Holds the precompute for chunk (7000,7000) on the latch, so the next request has to
            // queue.
            AsyncManager.getOrStartPrecomputation(ChunkCoord.of("overworld", 7000, 7000), c -> {
                try { hold.await(); } catch (InterruptedException ignored) {}
                return null;
            });
            Thread.sleep(100);
            CompletableFuture<PrecomputedData> queued = AsyncManager.getOrStartPrecomputation(ChunkCoord.of("overworld", 7002, 7000), c -> null);
            // Cleanup is run around chunk (0,0), far from both requests, so it reaches the queued
            // one. That future must be done right away.
            AsyncManager.cleanupOldEntries(ChunkCoord.of("overworld", 0, 0), 100);
            assertTrue(queued.isDone());
        } finally {
            hold.countDown();
        }
    }
}
