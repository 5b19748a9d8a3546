/*
 * Checks that the thread pools recover from failure. submitBuilding, supplyNoise and
 * submitCacheWithLock each get a task that throws on its first call, and the returned future must
 * still complete with the value from the second call. The second test lowers the
 * AsyncTaskScheduler failure limit, cooldown and batch size through system properties and lets one
 * task fail. A task queued behind it must still run after the cooldown. The properties are
 * process-wide, so they are saved first and put back afterwards.
 */
package org.galderen.lc2h.core.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.lc2h.StandInServer;
import org.junit.jupiter.api.Test;

class ThreadPoolManagerTest {
    @Test
    void aTaskThatFailsOnThePoolHandsOnItsRetriedValue() throws Exception {
        StandInServer.get();
        // Counts calls, so the first call can throw and the assertion can confirm that a retry
        // happened.
        AtomicInteger calls = new AtomicInteger();
        assertEquals(42, ThreadPoolManager.submitBuilding(() -> {
            if (calls.incrementAndGet() == 1) throw new IllegalStateException("first try");
            return 42;
        }).get(5, TimeUnit.SECONDS));
        // Exactly two calls: one failure, then one retry that supplied 42.
        assertEquals(2, calls.get());

        AtomicInteger supplied = new AtomicInteger();
        assertEquals(7, ThreadPoolManager.supplyNoise(() -> {
            if (supplied.incrementAndGet() == 1) throw new IllegalStateException("first try");
            return 7;
        }).get(5, TimeUnit.SECONDS));

        AtomicInteger locked = new AtomicInteger();
        assertEquals(9, ThreadPoolManager.submitCacheWithLock("test", () -> {
            if (locked.incrementAndGet() == 1) throw new IllegalStateException("first try");
            return 9;
        }).get(5, TimeUnit.SECONDS));
    }

    @Test
    void workersComeBackAfterTheFailureCooldownForTheTasksStillQueued() throws Exception {
        String[] keys = {"lc.scheduler.failure_limit", "lc.scheduler.failure_cooldown_ms", "lc.scheduler.batch"};
        String[] saved = new String[keys.length];
        for (int i = 0; i < keys.length; i++) saved[i] = System.getProperty(keys[i]);
        // Failure limit 1, cooldown 100 ms and batch size 1, so a single failure sets off the
        // cooldown.
        System.setProperty(keys[0], "1");
        System.setProperty(keys[1], "100");
        System.setProperty(keys[2], "1");
        try {
            // Created only after the properties are set, so the reduced values apply to it.
            AsyncTaskScheduler scheduler = new AsyncTaskScheduler("Test", 1, 1, null);
            CountDownLatch release = new CountDownLatch(1);
            // Waits on the latch, so the second task is submitted while the first still holds the
            // only worker.
            CompletableFuture<Integer> failing = scheduler.submit(new AsyncTask<>(() -> {
                release.await();
                throw new IllegalStateException("fails");
            }, AsyncTask.Priority.NORMAL, "Test"));
            CompletableFuture<Integer> queued = scheduler.submit(new AsyncTask<>(() -> 5, AsyncTask.Priority.NORMAL, "Test"));
            release.countDown();
            // The queued task must complete with 5 within 3 s, even though the worker's task
            // failed.
            assertEquals(5, queued.get(3, TimeUnit.SECONDS));
            // The failing task's own future ends exceptionally rather than with a value.
            assertEquals(true, failing.isCompletedExceptionally());
            scheduler.shutdown();
        } finally {
            for (int i = 0; i < keys.length; i++) {
                // A property that had no value before is cleared rather than set to null.
                if (saved[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], saved[i]);
            }
        }
    }
}
