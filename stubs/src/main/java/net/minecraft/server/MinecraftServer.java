// Stand-in for Minecraft's MinecraftServer (host type): one overworld, a player list, the commands,
// and a server thread that runs queued tasks and ticks players 20 times a second.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Path worldDir;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private volatile boolean running;
    private Thread serverThread;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public PlayerList m_6846_() { return playerList; }
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public boolean m_6982_() { return true; }
    public Commands m_129892_() { return commands; }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Starts the server thread: each tick runs the queued tasks, then ticks every player. */
    public void startTicking() {
        running = true;
        serverThread = new Thread(() -> {
            while (running) {
                long start = System.nanoTime();
                runAllTasks();
                for (ServerPlayer player : playerList.m_11314_()) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                }
                long sleepMs = 50L - (System.nanoTime() - start) / 1_000_000L;
                if (sleepMs > 0) {
                    try { Thread.sleep(sleepMs); } catch (InterruptedException e) { return; }
                }
            }
        }, "Server thread");
        serverThread.start();
    }

    /** Runs the task on the server thread and waits for it. */
    public void executeBlocking(Runnable task) {
        if (isSameThread()) { task.run(); return; }
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        execute(() -> { try { task.run(); } finally { done.complete(null); } });
        done.join();
    }

    public void halt() {
        running = false;
        if (serverThread != null && !isSameThread()) {
            try { serverThread.join(2000L); } catch (InterruptedException ignored) {}
        }
    }
}
