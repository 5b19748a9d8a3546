/*
 * Runs tasks on the server thread, holding them back while no server is known. runOnServer hands a
 * task straight to server.execute when LCLogger returns a server; otherwise the task waits in
 * PENDING. drainPendingOn later submits the queued tasks in the order they arrived.
 */
package org.galderen.lc2h.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;

public final class ServerRescheduler {
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();

    private ServerRescheduler() {
    }

    public static void runOnServer(Runnable task) {
        try {
            MinecraftServer server = org.galderen.lc2h.logging.LCLogger.getServer();
            if (server != null) {
                server.execute(task);
                return;
            }
        } catch (Throwable ignored) {
        }
        PENDING.add(task);
    }

    public static void drainPendingOn(MinecraftServer server) {
        if (server == null) return;
        Runnable r;
        while ((r = PENDING.poll()) != null) {
            try {
                server.execute(r);
            } catch (Throwable t) {
                // A task that fails to submit is logged and dropped, and draining continues with
                // the rest.
                try {
                    org.galderen.lc2h.logging.LCLogger.error("ServerRescheduler: failed to execute pending task", t);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
