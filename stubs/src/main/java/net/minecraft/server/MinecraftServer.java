// Stand-in for Minecraft's MinecraftServer (host type): one overworld, a player list, the commands,
// a server thread that runs queued tasks and ticks players 20 times a second, and chunk generation
// on worker threads.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Path worldDir;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /** World generation threads, named as the game names them. */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
        t.setDaemon(true);
        return t;
    });
    private final Set<ChunkPos> generatedChunks = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private Thread serverThread;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public PlayerList m_6846_() { return playerList; }
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public boolean m_6982_() { return true; }
    public Commands m_129892_() { return commands; }

    /**
     * Generates the chunks within radius of the player that are not generated yet, each on a
     * worker thread, and decorates each with the registered features.
     */
    public CompletableFuture<Void> generateChunksAround(ServerPlayer player, int radius) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        ChunkPos center = player.m_146902_();
        List<CompletableFuture<Void>> chunks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkPos pos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                if (!generatedChunks.add(pos)) continue;
                ChunkAccess chunk = new ChunkAccess(pos);
                chunks.add(CompletableFuture.runAsync(() -> ChunkGenerator.applyBiomeDecoration(new WorldGenRegion(level), chunk), WORKERS));
            }
        }
        return CompletableFuture.allOf(chunks.toArray(new CompletableFuture[0]));
    }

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
                    // START and END are posted back to back, whereas in Minecraft the player's own
                    // update runs between the two events.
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
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> { try { task.run(); } finally { done.complete(null); } });
        done.join();
    }

    /**
     * Waits at most two seconds for the server thread, whereas Minecraft's halt(true) waits for it
     * without a limit.
     */
    public void halt() {
        running = false;
        if (serverThread != null && !isSameThread()) {
            try { serverThread.join(2000L); } catch (InterruptedException ignored) {}
        }
    }
}
