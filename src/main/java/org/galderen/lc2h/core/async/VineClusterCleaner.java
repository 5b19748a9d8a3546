/*
 * Every INTERVAL_SECONDS a timer thread queues a scan on the server thread, and that scan checks
 * the chunk returned by m_146902_ for each ServerPlayer in the list it walks. Each chunk is
 * scanned column by column. Each unseen block that passes isVine starts a breadth-first flood
 * fill. The fill gathers the connected matching blocks inside that chunk and notes whether any of
 * them touches a supporting neighbour. Unsupported clusters are overwritten with the default state
 * of Blocks.f_50016_, and the sizes of the cleared clusters are summed and returned for a debug
 * line.
 */
package org.galderen.lc2h.core.async;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.galderen.lc2h.logging.LCLogger;

/**
 * Removes vine clusters left hanging in mid-air around online players: connected vines in the
 * player's chunk none of which touches a block other than air or vine.
 */
public final class VineClusterCleaner {
    /**
     * The first pass runs one interval after start, and later passes run at a fixed rate of one
     * per interval.
     */
    private static final long INTERVAL_SECONDS = 5L;
    /**
     * These are the six face neighbours only, so a diagonal contact neither joins two clusters nor
     * supports one.
     */
    private static final int[][] NEIGHBOURS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * This flag is shared by every caller for the life of the process, so only one timer thread is
     * ever created.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    private VineClusterCleaner() {}

    /**
     * Idempotent. The timer thread only queues the scan; blocks are read and removed on the server
     * thread.
     */
    public static void start(MinecraftServer server) {
        if (!started.compareAndSet(false, true)) return;
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LC2H-VineCleaner");
            // The thread is a daemon, so the timer never keeps the JVM alive on shutdown.
            t.setDaemon(true);
            return t;
        });
        // The timer task only enqueues work, so every level read and write happens on the server
        // thread, and a slow scan never blocks the timer.
        timer.scheduleAtFixedRate(() -> server.execute(() -> {
            try {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    int removed = cleanChunk(player.m_9236_(), player.m_146902_());
                    if (removed > 0 && LCLogger.isDebugEnabled()) LCLogger.debug("Removed " + removed + " floating vines near " + player.m_20183_());
                }
            } catch (Throwable t) {
                if (LCLogger.isDebugEnabled()) LCLogger.debug("Vine cleanup failed: " + t.getMessage());
            }
        }), INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private static int cleanChunk(Level level, ChunkPos chunk) {
        // One set is shared by every flood fill in the chunk, so a block reached while filling is
        // skipped when the column loop gets to it, and each block joins at most one cluster.
        Set<BlockPos> seen = new HashSet<>();
        int removed = 0;
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                // The scan runs from m_141937_ inclusive to m_151558_ exclusive.
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (seen.contains(pos) || !isVine(level, pos)) continue;
                    List<BlockPos> cluster = new ArrayList<>();
                    // Example: three stacked matching blocks with a non-passing block above the
                    // top one form a supported cluster and all stay. The same three with only
                    // m_60795_-passing blocks around them add 3 to the removed count.
                    boolean supported = collectCluster(level, chunk, pos, seen, cluster);
                    if (supported) continue;
                    for (BlockPos p : cluster) level.m_46597_(p, Blocks.f_50016_.m_49966_());
                    removed += cluster.size();
                }
            }
        }
        return removed;
    }

    /**
     * Flood-fills the vines connected to start within the chunk into cluster, and tells whether any
     * of them touches a block that is neither air nor vine.
     */
    private static boolean collectCluster(Level level, ChunkPos chunk, BlockPos start, Set<BlockPos> seen, List<BlockPos> cluster) {
        boolean supported = false;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        // A block is marked seen when it is queued, not when it is polled, so two neighbours can
        // never queue it twice.
        seen.add(start);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            cluster.add(pos);
            for (int[] d : NEIGHBOURS) {
                BlockPos n = new BlockPos(pos.m_123341_() + d[0], pos.m_123342_() + d[1], pos.m_123343_() + d[2]);
                if (isVine(level, n)) {
                    // The >> 4 shift floors negative coordinates, so x = -1 maps to chunk -1. A
                    // matching neighbour in the next chunk falls into this branch, so it is
                    // neither queued nor counted as support.
                    boolean inChunk = (n.m_123341_() >> 4) == chunk.f_45578_ && (n.m_123343_() >> 4) == chunk.f_45579_;
                    if (inChunk && seen.add(n)) queue.add(n);
                } else if (!level.m_8055_(n).m_60795_()) {
                    supported = true;
                }
            }
        }
        // The fill does not stop when support is first found, so the whole cluster is marked seen
        // and is not scanned again from another block.
        return supported;
    }

    private static boolean isVine(Level level, BlockPos pos) {
        // Blocks are compared by identity with one block, so any block state of that block
        // matches.
        Block block = level.m_8055_(pos).m_60734_();
        return block == Blocks.f_50191_;
    }
}
