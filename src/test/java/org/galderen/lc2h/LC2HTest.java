/*
 * Two tests run against the one server that StandInServer keeps for the whole test run. The first
 * checks what startup put in place: pools, scheduler, logger server, spill directory and a preload
 * pass. The second posts stopping and then starting events on the server thread and checks that a
 * fresh scheduler comes up and accepts work. Both tests share that server and the static managers,
 * so the second test leaves behind the restarted set it created.
 */
package org.galderen.lc2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;

import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.PriorityScheduler;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedData;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.util.LogCapture;
import org.junit.jupiter.api.Test;

class LC2HTest {
    @Test
    void serverStartBringsUpPoolsSchedulerSpillStoreAndPreloader() throws Exception {
        // The first call starts the server and waits for queued precompute work; later calls
        // return the same instance, which is what the equality check below relies on.
        StandInServer.get();
        assertTrue(ModList.get().isLoaded(LC2H.MODID));
        assertTrue(ThreadPoolManager.isEnabled());
        assertTrue(ThreadPoolManager.getTotalThreads() >= 3);
        assertNotNull(AsyncManager.getPriorityScheduler());
        assertEquals(StandInServer.get(), LCLogger.getServer());
        // Both sides are made absolute, so the check holds whatever the working directory is.
        assertEquals(Path.of("world", "lcmultithreadingcache").toAbsolutePath(), PrecomputedDataSpillStore.getCacheDir().toAbsolutePath());

        // The preloader's first pass comes 5 s after start and warms the chunks around Dev.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (AsyncManager.getPriorityScheduler().getTasksSubmitted() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(100);
        // (?s) lets .* span line breaks, so "Submitted: " followed by a nonzero digit can sit
        // anywhere in the output. For example, "Submitted: 12" passes and "Submitted: 0" fails. If
        // the polling above times out, it is this assertion that fails.
        assertTrue(StandInServer.text(StandInServer.run(StandInServer.dev(), "/lc2h scheduler stats")).matches("(?s).*Submitted: [1-9].*"));
    }

    @Test
    void aServerStartedAgainInTheSameProcessSetsEverythingUpAgain() throws Exception {
        MinecraftServer server = StandInServer.get();
        PriorityScheduler first = AsyncManager.getPriorityScheduler();
        // executeBlocking runs the post on the server thread and waits for it, so the check on the
        // next line sees the stopped state.
        server.executeBlocking(() -> MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        assertFalse(ThreadPoolManager.isEnabled());

        // The capture is attached before the restart so any init failure logged during it is seen,
        // and it is detached in finally so it does not leak into other tests.
        LogCapture capture = LogCapture.attach();
        try {
            server.executeBlocking(() -> {
                MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
                MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            });
            assertTrue(ThreadPoolManager.isEnabled());
            // The scheduler must be a new instance, not the one kept from before the stop.
            assertNotSame(first, AsyncManager.getPriorityScheduler());
            assertTrue(capture.messages.stream().noneMatch(m -> m.startsWith("Failed to init")), capture.messages.toString());
        } finally {
            capture.detach();
        }
        // The supplier returns null, so the future completes with null. Getting it within 5 s
        // shows the restarted scheduler runs tasks; otherwise get throws a TimeoutException.
        PrecomputedData data = AsyncManager.getOrStartPrecomputation(ChunkCoord.of("overworld", 300, 300), c -> null).get(5, TimeUnit.SECONDS);
        assertNull(data);
    }
}
