package org.galderen.lc2h;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraftforge.fml.ModList;

import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.logging.LCLogger;
import org.junit.jupiter.api.Test;

class LC2HTest {
    @Test
    void serverStartBringsUpPoolsSchedulerSpillStoreAndPreloader() throws Exception {
        StandInServer.get();
        assertTrue(ModList.get().isLoaded(LC2H.MODID));
        assertTrue(ThreadPoolManager.isEnabled());
        assertTrue(ThreadPoolManager.getTotalThreads() >= 3);
        assertNotNull(AsyncManager.getPriorityScheduler());
        assertEquals(StandInServer.get(), LCLogger.getServer());
        assertEquals(Path.of("world", "lcmultithreadingcache").toAbsolutePath(), PrecomputedDataSpillStore.getCacheDir().toAbsolutePath());

        // The preloader's first pass comes 5 s after start and warms the chunks around Dev.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (AsyncManager.getPriorityScheduler().getTasksSubmitted() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue(StandInServer.text(StandInServer.run(StandInServer.dev(), "/lc2h scheduler stats")).matches("(?s).*Submitted: [1-9].*"));
    }
}
