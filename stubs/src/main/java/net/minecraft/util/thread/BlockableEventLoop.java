// Stand-in for Minecraft's BlockableEventLoop (host type): a thread that runs queued tasks.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /** Queues the task for the loop's thread; a task queued while the loop runs waits for the next pass. */
    @Override
    public void execute(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs the tasks queued before this call, on the calling (loop) thread. */
    protected void runAllTasks() {
        // Minecraft instead polls until empty, also running tasks queued meanwhile.
        for (int n = pendingRunnables.size(); n > 0; n--) {
            Runnable task = pendingRunnables.poll();
            if (task == null) return;
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("[Server thread/ERROR] Task failed: " + t);
            }
        }
    }
}
