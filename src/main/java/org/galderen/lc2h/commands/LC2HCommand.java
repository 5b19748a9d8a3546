/*
 * Builds the operator-only "/lc2h" command tree and its handlers, which read live scheduler,
 * thread-pool, cache and C2ME state from static managers and reply with styled chat components.
 * register attaches every subcommand under one root node. Each branch calls a private handler that
 * returns 1 on success or 0 on failure, and the helpers at the bottom (kv, barStat, boxed and the
 * styled ones) turn values into colored text. A separate live HUD keeps a concurrent set of player
 * UUIDs and one repeating task that, about once a second, hands each player's action-bar update to
 * the server thread. Most numbers come from TelemetryService.latest(), and each handler that reads
 * it treats a null snapshot as zeros or as a "no telemetry" reply.
 */
package org.galderen.lc2h.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.galderen.lc2h.cache.CacheManager;
import org.galderen.lc2h.cache.PrimitiveLongCache;
import org.galderen.lc2h.cache.ThreadSafeCache;
import org.galderen.lc2h.config.MultithreadingConfig;
import org.galderen.lc2h.core.async.AsyncManager;
import org.galderen.lc2h.core.async.PriorityScheduler;
import org.galderen.lc2h.core.threading.ThreadPoolManager;
import org.galderen.lc2h.data.PrecomputedDataSpillStore;
import org.galderen.lc2h.integration.c2me.C2MECompat;
import org.galderen.lc2h.integration.c2me.C2MESettings;
import org.galderen.lc2h.integration.c2me.api.C2MEIntegrationContext;
import org.galderen.lc2h.telemetry.SchedulerSnapshot;
import org.galderen.lc2h.telemetry.TelemetryService;
import org.galderen.lc2h.util.ChunkCoord;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;

public class LC2HCommand {
    // Stops tracking a player for the live HUD; stops the task when nobody is left
    public static void removeLiveStatsPlayer(UUID uuid) {
        // Removing an absent UUID is harmless. The emptiness check then cancels the task, so the
        // timer only keeps running while at least one player is tracked.
        liveHudPlayers.remove(uuid);
        if (liveHudPlayers.isEmpty()) stopHudTask();
    }
    // Scheduler live HUD tracking
    private static final Set<UUID> liveHudPlayers = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread runs the repeating HUD task, so it does not keep the JVM alive at
     * shutdown. The UUID set above is a concurrent key set because this thread iterates it while
     * command handlers add and remove entries.
     */
    private static final ScheduledExecutorService liveHudScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LC2H-LiveHUD");
        t.setDaemon(true);
        return t;
    });
    /**
     * Handle of the running repeating task, or null when none has been started or stopHudTask has
     * cleared it. startHudTask checks it so that only one timer exists at a time.
     */
    private static ScheduledFuture<?> liveHudTask = null;

    private static void startHudTask(CommandSourceStack source) {
        // A new task is scheduled only when none is live, so several players enabling the HUD
        // share one timer instead of stacking them. A cancelled or finished handle is replaced.
        if (liveHudTask == null || liveHudTask.isCancelled() || liveHudTask.isDone()) {
            // The server is taken from the source that first starts the task and reused by every
            // later tick until the task is stopped.
            MinecraftServer server = source.m_81377_();
            // Fixed rate with zero initial delay: the first update fires at once, then about every
            // second after that.
            liveHudTask = liveHudScheduler.scheduleAtFixedRate(() -> {
                // The early exit covers the gap between the last player leaving and the
                // cancellation taking effect.
                if (liveHudPlayers.isEmpty()) return;
                for (UUID uuid : liveHudPlayers) {
                    // Each lookup and send is queued onto the server thread through execute, so
                    // the HUD thread itself never touches players. A player who is offline
                    // resolves to null and is skipped for that tick, but stays in the set.
                    server.execute(() -> {
                        ServerPlayer player = server.m_6846_().m_11259_(uuid);
                        if (player != null) sendHudStats(player);
                    });
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish. Clearing the handle lets the next
     * startHudTask schedule a fresh task.
     */
    private static void stopHudTask() {
        if (liveHudTask != null) {
            liveHudTask.cancel(false);
            liveHudTask = null;
        }
    }

    /**
     * Builds one action-bar line: foreground and background executed counts, a 12-cell load meter
     * colored by queue pressure, and the two duplicate counters. Example with 4 threads: highLoad
     * is 80 and medLoad is 32. 40 outstanding tasks give yellow, ratio 0.5 and 6 filled cells. 100
     * outstanding give red, and the ratio is capped at 1.0, so all 12 cells fill.
     */
    private static void sendHudStats(ServerPlayer player) {
        try {
            // Use unified TelemetryService snapshot for a single source of truth
            SchedulerSnapshot snap = TelemetryService.latest();

            // A null snapshot, meaning nothing has been sampled yet, shows zeros rather than
            // failing.
            long fgDone = (snap == null) ? 0L : snap.foregroundExecuted;
            long bgDone = (snap == null) ? 0L : snap.backgroundExecuted;

            // Duplicate requests coalesced by AsyncManager
            long duplicatesCoalesced = AsyncManager.getCoalescedRequests();

            // Duplicates cancelled by the scheduler
            long duplicatesRejected = (snap == null) ? 0L : snap.duplicatesCancelled;

            int modLoadBarWidth = 12;

            // Scale denominators to the active thread budget.
            int totalThreads = ThreadPoolManager.getTotalThreads();
            // A non-positive budget falls back to the sum of the three pool sizes, floored at 1.
            // That keeps highLoad at 20 or more, so the ratio below never divides by zero.
            if (totalThreads <= 0) {
                totalThreads = Math.max(1,
                        ThreadPoolManager.getNoisePoolParallelism() + ThreadPoolManager.getBuildingPoolParallelism() + ThreadPoolManager.getCachePoolParallelism());
            }

            // "Load" is approximated by in-flight + queued work. (These are snapshot-derived approximations.)
            int outstanding = (snap == null) ? 0 : (snap.pendingUnique + snap.backgroundQueue);

            // Convert to a 12-step bar using multiples of the active thread budget.
            // Bar meaning: queue pressure relative to the active worker budget.
            // 100% means ~20 queued+pending tasks per active worker thread.
            int highLoad = totalThreads * 20;
            // Yellow starts at 8 outstanding tasks per thread and red at 20; both thresholds scale
            // with the thread count.
            int medLoad = totalThreads * 8;

            ChatFormatting barColor = ChatFormatting.GREEN;
            // Red is checked first, so a value at or above highLoad never falls through to yellow.
            if (outstanding >= highLoad) barColor = ChatFormatting.RED;
            else if (outstanding >= medLoad) barColor = ChatFormatting.YELLOW;

            // The ratio is clamped to 1.0, so an overloaded queue fills the meter instead of
            // producing more filled cells than the meter has.
            double loadRatio = (snap == null) ? 0.0 : Math.min(1.0, (double) outstanding / highLoad);
            // Rounding against 12 cells means a ratio of 0.04 (0.48 cells) shows nothing, while
            // 0.05 (0.6 cells) shows one cell.
            int filled = (int) Math.round(loadRatio * modLoadBarWidth);
            StringBuilder bar = new StringBuilder();

            // Use filled/empty block characters for a much cleaner “meter” look
            for (int i = 0; i < modLoadBarWidth; i++) {
                if (i < filled) {
                    bar.append('█');
                } else {
                    bar.append('░');
                }
            }

            // Each field is its own literal component with its own color. The leading spaces in
            // the later segments separate the fields once they are joined.
            net.minecraft.network.chat.MutableComponent compFg = net.minecraft.network.chat.Component.m_237113_("FG:" + fgDone).m_130940_(net.minecraft.ChatFormatting.YELLOW);
            net.minecraft.network.chat.MutableComponent compBg = net.minecraft.network.chat.Component.m_237113_(" BG:" + bgDone).m_130940_(net.minecraft.ChatFormatting.DARK_AQUA);
            net.minecraft.network.chat.MutableComponent compBar = net.minecraft.network.chat.Component.m_237113_(" " + bar.toString()).m_130940_(barColor);
            net.minecraft.network.chat.MutableComponent compDupFound = net.minecraft.network.chat.Component.m_237113_(" DupCache:" + duplicatesCoalesced).m_130940_(net.minecraft.ChatFormatting.GOLD);
            net.minecraft.network.chat.MutableComponent compDupRej = net.minecraft.network.chat.Component.m_237113_(" DupSched:" + duplicatesRejected).m_130940_(net.minecraft.ChatFormatting.RED);

            // The append order here is the display order: FG, BG, meter, DupCache, DupSched.
            net.minecraft.network.chat.Component comp = compFg.m_7220_(compBg)
                    .m_7220_(compBar)
                    .m_7220_(compDupFound)
                    .m_7220_(compDupRej);

            // 'true' sends it to the action bar status display
            player.m_5661_(comp, true);
        } catch (Throwable ignored) {}
    }

    // === Power Profile Commands ===

    private static int showPowerStatus(CommandContext<CommandSourceStack> ctx) {
        // Reports profile, lock state, thread budget against core count, pool split, queue
        // pressure, CPU load and async throttle in a boxed panel. The set and reset handlers also
        // finish here, so every change is followed by the resulting state.
        MultithreadingConfig.PowerProfile profile = MultithreadingConfig.POWER_PROFILE;
        boolean locked = MultithreadingConfig.POWER_PROFILE_LOCKED;
        // Both counts are floored at 1, so the budget bar never gets a zero maximum. A budget
        // above the core count makes barStat show more than 100%.
        int totalThreads = Math.max(1, ThreadPoolManager.getTotalThreads());
        int systemCores = Math.max(1, ThreadPoolManager.getSystemCores());
        int noise = ThreadPoolManager.getNoisePoolParallelism();
        int building = ThreadPoolManager.getBuildingPoolParallelism();
        int cache = ThreadPoolManager.getCachePoolParallelism();
        double cpuLoad = ThreadPoolManager.getSystemCpuLoad();
        SchedulerSnapshot snap = TelemetryService.latest();
        // Same outstanding measure as the HUD meter (pending plus background queue), clamped at
        // zero.
        int outstanding = (snap == null) ? 0 : Math.max(0, snap.pendingUnique + snap.backgroundQueue);
        // Capacity uses the HUD's scale of 20 tasks per thread; with 4 threads it is 80.
        int capacity = Math.max(1, totalThreads * 20);

        // The bar value is capped at capacity, while the true count is appended as pending=.
        // Colors switch at 85% and 60% of capacity after int truncation, so with capacity 80 red
        // starts at 68 and yellow at 48.
        net.minecraft.network.chat.MutableComponent queueLine = barStat("Queue pressure", Math.min(outstanding, capacity), capacity,
                outstanding >= (int) (capacity * 0.85) ? ChatFormatting.RED : outstanding >= (int) (capacity * 0.60) ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        queueLine = queueLine.m_7220_(net.minecraft.network.chat.Component.m_237113_(" pending=" + outstanding).m_130940_(ChatFormatting.GRAY));

        // Noise, building and cache pool parallelism, in the order the N/B/C label names them.
        String split = String.format(Locale.US, "%d | %d | %d", noise, building, cache);

        // Array order is the row order inside the box. A negative CPU reading prints n/a;
        // otherwise the fraction prints as a whole percent, so 0.374 becomes 37%.
        net.minecraft.network.chat.MutableComponent[] lines = new net.minecraft.network.chat.MutableComponent[]{
            kv("Profile", profileLabel(profile), profileColor(profile)),
            kv("Locked", locked ? "YES" : "NO", locked ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
            barStat("Thread budget", totalThreads, Math.max(systemCores, 1), ChatFormatting.AQUA),
            kv("Pool split (N/B/C)", split, ChatFormatting.GRAY),
            queueLine,
            kv("CPU load", cpuLoad >= 0 ? String.format(Locale.US, "%.0f%%", cpuLoad * 100.0D) : "n/a", ChatFormatting.YELLOW),
            kv("Async throttle", String.format(Locale.US, "lvl %d @ %dms", AsyncManager.getAdaptiveThrottleLevel(), AsyncManager.getAdaptiveCoalesceMillis()), ChatFormatting.LIGHT_PURPLE)
        };
        // The read-only displays in this class pass false as the flag, while handlers that change
        // state pass true.
        ctx.getSource().m_288197_(() -> boxed("Power Profile", lines), false);
        return 1;
    }

    /**
     * Applies the profile and lock flag through ThreadPoolManager, confirms the change, and
     * returns whatever showPowerStatus returns, which is 1.
     */
    private static int setPowerProfile(CommandContext<CommandSourceStack> ctx, MultithreadingConfig.PowerProfile profile, boolean lock) {
        ThreadPoolManager.setPowerProfile(profile, lock);
        // Example: BOOST with lock gives "Boost mode locked"; without the lock it gives "Boost
        // mode applied".
        String msg = String.format(Locale.US, "%s mode %s", profileLabel(profile), lock ? "locked" : "applied");
        ctx.getSource().m_288197_(() -> styledSuccess("Power", msg), true);
        return showPowerStatus(ctx);
    }

    private static int resetPowerProfile(CommandContext<CommandSourceStack> ctx) {
        // Reset means BALANCED with the lock released. That differs from /lc2h power balanced
        // lock, which keeps the lock.
        ThreadPoolManager.setPowerProfile(MultithreadingConfig.PowerProfile.BALANCED, false);
        ctx.getSource().m_288197_(() -> styledSuccess("Power", "Reverted to balanced profile"), true);
        return showPowerStatus(ctx);
    }

    // === Cache Dashboard Commands ===

    private static int showCacheDashboard(CommandContext<CommandSourceStack> ctx) {
        // Each cache gets a fill bar of its size against its maximum. The three keyed caches also
        // show a hit rate to one decimal (0.873 prints as 87.3%), while the height cache shows
        // only its fill.
        ThreadSafeCache<ChunkCoord, Object> buildingCache = CacheManager.getBuildingInfoCache();
        ThreadSafeCache<ChunkCoord, Object> multiCache = CacheManager.getMultiChunkCache();
        ThreadSafeCache<String, Double> noiseCache = CacheManager.getNoiseCache();
        PrimitiveLongCache<Object> heightCache = CacheManager.getHeightCache();

        net.minecraft.network.chat.MutableComponent buildingLine = barStat("BuildingInfo", buildingCache.size(), buildingCache.getMaxSize(), ChatFormatting.GOLD)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " hit %.1f%%", buildingCache.getHitRate() * 100.0D)).m_130940_(ChatFormatting.DARK_GRAY));
        net.minecraft.network.chat.MutableComponent multiLine = barStat("MultiChunk", multiCache.size(), multiCache.getMaxSize(), ChatFormatting.AQUA)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " hit %.1f%%", multiCache.getHitRate() * 100.0D)).m_130940_(ChatFormatting.DARK_GRAY));
        net.minecraft.network.chat.MutableComponent noiseLine = barStat("Noise", noiseCache.size(), noiseCache.getMaxSize(), ChatFormatting.GREEN)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " hit %.1f%%", noiseCache.getHitRate() * 100.0D)).m_130940_(ChatFormatting.DARK_GRAY));
        net.minecraft.network.chat.MutableComponent heightLine = barStat("Height", heightCache.size(), heightCache.getMaxSize(), ChatFormatting.YELLOW);
        // Async cache hits and total requests are shown as raw counts, not as a ratio.
        net.minecraft.network.chat.MutableComponent asyncSummary = kv("Async cache hits", String.valueOf(AsyncManager.getCacheHits()), ChatFormatting.AQUA)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" / req=" + AsyncManager.getRequestCount()).m_130940_(ChatFormatting.DARK_GRAY));

        net.minecraft.network.chat.MutableComponent[] lines = new net.minecraft.network.chat.MutableComponent[]{
            buildingLine,
            multiLine,
            noiseLine,
            heightLine,
            asyncSummary
        };
        ctx.getSource().m_288197_(() -> boxed("Cache Dashboard", lines), false);
        return 1;
    }

    private static int flushCaches(CommandContext<CommandSourceStack> ctx) {
        // Clears CacheManager's caches in one call. It takes no argument, so unlike sweep nothing
        // is limited by area or dimension.
        CacheManager.clearAllCaches();
        ctx.getSource().m_288197_(() -> styledSuccess("Cache", "In-memory caches flushed"), true);
        return 1;
    }

    private static int sweepCaches(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player;
        try {
            // The call throws for a source that is not a player, such as the console. That case
            // gets an error reply and result 0.
            player = ctx.getSource().m_81375_();
        } catch (Exception e) {
            ctx.getSource().m_81352_(styledError("Cache", "Player-only command"));
            return 0;
        }
        // Brigadier already limits radius to 1..32 at parse time, so the value here is inside that
        // range.
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        // Shifting right by 4 floors the position into 16-wide chunk units, negatives included.
        // x=35 gives chunk 2 and x=-1 gives chunk -1, where plain division would give 0.
        int cx = player.m_20183_().m_123341_() >> 4;
        int cz = player.m_20183_().m_123343_() >> 4;
        // Only the caches of the player's own dimension are swept.
        CacheManager.evictAroundChunk(ChunkCoord.of(CityChunkSpawnProtector.normalizeDimensionIdPublic(player.m_9236_()), cx, cz), radius);
        ctx.getSource().m_288197_(() -> styledInfo("Cache", "Swept caches within r=" + radius), true);
        return 1;
    }

    /**
     * Reports where the disk spill store lives, how many .pdat files it holds and their total
     * size. An uninitialized store gets an info reply with result 1, and any failure becomes an
     * error reply with result 0.
     */
    private static int cacheSpillInfo(CommandContext<CommandSourceStack> ctx) {
        try {
            Path dir = PrecomputedDataSpillStore.getCacheDir();
            if (dir == null) {
                ctx.getSource().m_288197_(() -> styledInfo("Cache", "Disk spill store not initialized"), false);
                return 1;
            }
            long files = 0; long bytes = 0;
            if (Files.exists(dir)) {
                // Only files matching *.pdat are counted; other files in the directory are
                // ignored. Try-with-resources closes the stream even if iteration throws.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.pdat")) {
                    for (Path file : stream) {
                        files++;
                        // A file that vanishes or cannot be sized is still counted but adds no
                        // bytes.
                        try { bytes += Files.size(file); } catch (Throwable ignored) {}
                    }
                }
            }
            // The message is held in a final local so the feedback lambda can capture it.
            final String message = String.format(Locale.US, "Disk spill: %s (files=%d, size=%s)",
                dir.toAbsolutePath(), files, formatBytes(bytes));
            ctx.getSource().m_288197_(() -> styledInfo("Cache", message), false);
            return 1;
        } catch (Throwable t) {
            ctx.getSource().m_81352_(styledError("Cache", "Failed to inspect spill: " + t.getMessage()));
            return 0;
        }
    }

    /**
     * Builds the whole tree under one root, whose requires check applies to every subcommand
     * attached below it. A node with both then and executes runs its own handler when no further
     * word is typed. So /lc2h alone and /lc2h stats show the scheduler summary, /lc2h hud turns
     * the HUD on, /lc2h c2me shows C2ME status, and /lc2h power boost applies without locking.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            lit("lc2h")
                .requires(source -> source.m_6761_(2))
            .then(
                lit("hud")
                    .then(lit("on").executes(ctx -> setHud(ctx, true)))
                    .then(lit("off").executes(ctx -> setHud(ctx, false)))
                    .executes(ctx -> setHud(ctx, true))
            )
            .then(
                lit("power")
                    .then(lit("status").executes(LC2HCommand::showPowerStatus))
                    .then(lit("boost")
                        .then(lit("lock").executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.BOOST, true)))
                        .executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.BOOST, false)))
                    .then(lit("conserve")
                        .then(lit("lock").executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.CONSERVE, true)))
                        .executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.CONSERVE, false)))
                    .then(lit("balanced")
                        .then(lit("lock").executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.BALANCED, true)))
                        .executes(ctx -> setPowerProfile(ctx, MultithreadingConfig.PowerProfile.BALANCED, false)))
                    .then(lit("reset").executes(LC2HCommand::resetPowerProfile))
            )
            .then(
                lit("cache")
                    .then(lit("stats").executes(LC2HCommand::showCacheDashboard))
                    .then(lit("flush").executes(LC2HCommand::flushCaches))
                    .then(lit("sweep").then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 32)).executes(LC2HCommand::sweepCaches)))
                    .then(
                        lit("spill")
                            .then(lit("info").executes(LC2HCommand::cacheSpillInfo))
                            .then(lit("wipe").executes(LC2HCommand::wipeDiskCache))
                    )
            )
            .then(lit("stats").then(lit("json").executes(ctx -> statsJson(ctx))).executes(ctx -> showSchedulerSummary(ctx)))
            .then(
                lit("c2me")
                    .then(lit("status").executes(ctx -> showC2MEQuickStatus(ctx)))
                    .executes(ctx -> showC2MEQuickStatus(ctx))
            )
            .then(
                lit("scheduler")
                    .then(lit("stats").executes(ctx -> showSchedulerStats(ctx)))
                    .then(lit("compact").executes(ctx -> compactScheduler(ctx)))
                    .then(lit("reset").executes(ctx -> resetSchedulerCounters(ctx)))
            )
            .then(
                lit("config")
                    .then(lit("show").executes(ctx -> showConfig(ctx)))
                    .then(
                        lit("set")
                            .then(
                                lit("bgthreshold")
                                    .then(
                                        Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0, 1.0))
                                            .executes(ctx -> setBackgroundThreshold(ctx, DoubleArgumentType.getDouble(ctx, "value")))
                                    )
                            )
                    )
            )
            .executes(ctx -> showSchedulerSummary(ctx))
        );
    }
    
    // Helper: create literal nodes in a way that works across API variants
    @SuppressWarnings("unchecked")
    private static LiteralArgumentBuilder<CommandSourceStack> lit(String name) {
        // Looks up a static literal(String) factory by reflection, first on Commands and then on
        // LiteralArgumentBuilder. Any other reflective failure, such as an access or invocation
        // error, lands in the outer catch, which calls LiteralArgumentBuilder.literal directly.
        try {
            // Prefer Commands.literal if it exists
            try {
                Method m = Commands.class.getMethod("literal", String.class);
                // The factory is static, so invoke gets null as its target. The unchecked cast is
                // what the annotation on the method suppresses.
                return (LiteralArgumentBuilder<CommandSourceStack>) m.invoke(null, name);
            } catch (NoSuchMethodException ignored) {
                // Fallback to LiteralArgumentBuilder.literal(...)
                Method m2 = LiteralArgumentBuilder.class.getMethod("literal", String.class);
                return (LiteralArgumentBuilder<CommandSourceStack>) m2.invoke(null, name);
            }
        } catch (Throwable t) {
            // Last resort: call LiteralArgumentBuilder.literal directly
            return LiteralArgumentBuilder.literal(name);
        }
    }

    /**
     * Adds or removes the calling player's UUID. Enabling also starts the shared timer if it is
     * not running, and disabling stops it only when the set becomes empty. Enabling twice changes
     * nothing beyond the reply, because the set ignores duplicates.
     */
    private static int setHud(CommandContext<CommandSourceStack> ctx, boolean enable) {
        ServerPlayer player;
        try {
            player = ctx.getSource().m_81375_();
        } catch (Exception e) {
            ctx.getSource().m_81352_(styledError("HUD", "Player-only command"));
            return 0;
        }
        UUID uuid = player.m_20148_();
        if (enable) {
            liveHudPlayers.add(uuid);
            startHudTask(ctx.getSource());
        } else {
            liveHudPlayers.remove(uuid);
            if (liveHudPlayers.isEmpty()) stopHudTask();
        }
        ctx.getSource().m_288197_(() -> styledInfo("HUD", "Live HUD " + (enable ? "ENABLED" : "DISABLED")), true);
        return 1;
    }
    
    /**
     * A missing scheduler is reported as info with result 1. compactScheduler, by contrast, treats
     * the same case as an error with result 0.
     */
    private static int showSchedulerStats(CommandContext<CommandSourceStack> ctx) {
        PriorityScheduler ps = AsyncManager.getPriorityScheduler();
        if (ps == null) {
            ctx.getSource().m_288197_(() -> styledInfo("Scheduler", "PriorityScheduler not active"), false);
            return 1;
        }
        // Counters are read directly from the scheduler object, one getter per row, rather than
        // from the telemetry snapshot.
        net.minecraft.network.chat.MutableComponent[] lines = new net.minecraft.network.chat.MutableComponent[]{
            kv("Submitted", String.valueOf(ps.getTasksSubmitted()), ChatFormatting.AQUA),
            kv("Executed", String.valueOf(ps.getTasksExecuted()), ChatFormatting.GREEN),
            kv("Duplicate tasks dropped", String.valueOf(ps.getDropped()), ChatFormatting.RED),
            kv("Duplicates cancelled", String.valueOf(ps.getDuplicatesCancelled()), ChatFormatting.DARK_RED),
            kv("Pending Q", String.valueOf(ps.getPendingUniqueCount()), ChatFormatting.YELLOW),
            kv("Background Q", String.valueOf(ps.getBackgroundQueueSize()), ChatFormatting.DARK_AQUA),
            kv("Background Submitted", String.valueOf(ps.getBackgroundSubmittedCount()), ChatFormatting.BLUE)
        };
        ctx.getSource().m_288197_(() -> boxed("Scheduler Stats", lines), false);
        return 1;
    }
    
    private static int compactScheduler(CommandContext<CommandSourceStack> ctx) {
        PriorityScheduler ps = AsyncManager.getPriorityScheduler();
        if (ps == null) {
            ctx.getSource().m_81352_(styledError("Scheduler", "PriorityScheduler not active"));
            return 0;
        }
        // Sizes are captured before and after compactQueues so the reply can show the change, for
        // example "PQ 120->95 BG 40->40 Pending=30 (was 31)".
        long beforePQ = ps.getPriorityQueueSize();
        long beforeBG = ps.getBackgroundQueueSize();
        long beforePending = ps.getPendingUniqueCount();
        ps.compactQueues();
        long afterPQ = ps.getPriorityQueueSize();
        long afterBG = ps.getBackgroundQueueSize();
        long afterPending = ps.getPendingUniqueCount();
        ctx.getSource().m_288197_(() -> styledInfo("Scheduler", String.format("Compacted queues. PQ %d->%d BG %d->%d Pending=%d (was %d)", beforePQ, afterPQ, beforeBG, afterBG, afterPending, beforePending)), true);
        return 1;
    }

    /**
     * One-line summary of queue sizes and per-second rates from the latest snapshot, each rate to
     * one decimal. A null snapshot gets "No telemetry yet" with result 1.
     */
    private static int showSchedulerSummary(CommandContext<CommandSourceStack> ctx) {
        SchedulerSnapshot snap = TelemetryService.latest();
        if (snap == null) {
            ctx.getSource().m_288197_(() -> styledInfo("LC2H", "No telemetry yet"), false);
            return 1;
        }
        String msg = String.format(
            "Q:%d BG:%d sub/s:%.1f exe/s:%.1f drop/s:%.1f bg/s:%.1f",
            snap.pendingUnique,
            snap.backgroundQueue,
            snap.submitRatePerSec,
            snap.execRatePerSec,
            snap.dropRatePerSec,
            snap.backgroundSubmitRatePerSec
        );
        ctx.getSource().m_288197_(() -> styledInfo("LC2H", msg), false);
        return 1;
    }

    /**
     * Combines what C2MECompat detected, the configured bridge switches, and chunk counters from
     * telemetry into one boxed panel. When C2ME is absent the name falls back to None and the
     * version to -, giving "None v-".
     */
    private static int showC2MEQuickStatus(CommandContext<CommandSourceStack> ctx) {
        C2MEIntegrationContext context = C2MECompat.getContext();
        SchedulerSnapshot snap = TelemetryService.latest();

        String detectedName = context.isDetected() ? context.detectedName().orElse("C2ME") : "None";
        String version = context.detectedVersion().orElse("-");
        boolean chunkSystem = context.hasChunkSystemRewrite();
        boolean schedulerApi = context.hasSchedulerAPI();
        boolean bridgeActive = context.isEnabled();
        boolean cfgBridge = C2MESettings.isBridgeEnabled();
        boolean cfgConservative = C2MESettings.isForceConservativeMode();
        boolean cfgSafeDefaults = C2MESettings.shouldApplySafeDefaults();

        // Each counter falls back to zero without a snapshot. In that case the rates row is
        // replaced by an awaiting-first-sample row instead of showing 0.0/s.
        long submitted = snap != null ? snap.submittedTotal : 0L;
        long executed = snap != null ? snap.executedTotal : 0L;
        long fgExec = snap != null ? snap.foregroundExecuted : 0L;
        long bgExec = snap != null ? snap.backgroundExecuted : 0L;
        long dropped = snap != null ? snap.droppedTotal : 0L;
        long duplicatesCancelled = snap != null ? snap.duplicatesCancelled : 0L;
        long pending = snap != null ? snap.pendingUnique : 0L;
        long bgQueue = snap != null ? snap.backgroundQueue : 0L;
        double submitRate = snap != null ? snap.submitRatePerSec : 0.0D;
        double execRate = snap != null ? snap.execRatePerSec : 0.0D;

        net.minecraft.network.chat.MutableComponent detectedLine = kv("Detected", detectedName + " v" + version, context.isDetected() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
        // The features row is aqua only when both the chunk system rewrite and the scheduler API
        // are present; if either is missing it turns yellow.
        net.minecraft.network.chat.MutableComponent featuresLine = kv("Features", String.format(Locale.US, "chunkSystem=%s scheduler=%s", yesNo(chunkSystem), yesNo(schedulerApi)),
                chunkSystem && schedulerApi ? ChatFormatting.AQUA : ChatFormatting.YELLOW);
        // Puts the runtime bridge state beside the three config switches, so a gap between the
        // configured and the active state shows on one line.
        net.minecraft.network.chat.MutableComponent bridgeLine = kv("Bridge active", yesNo(bridgeActive), bridgeActive ? ChatFormatting.GREEN : ChatFormatting.RED)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" | cfg ").m_130940_(ChatFormatting.DARK_GRAY))
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, "bridge=%s conservative=%s safe=%s", yesNo(cfgBridge), yesNo(cfgConservative), yesNo(cfgSafeDefaults))).m_130940_(ChatFormatting.GRAY));
        net.minecraft.network.chat.MutableComponent submittedLine = kv("Chunks submitted", String.valueOf(submitted), ChatFormatting.AQUA);
        net.minecraft.network.chat.MutableComponent executedLine = kv("Chunks executed", String.valueOf(executed), ChatFormatting.GREEN)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " [FG:%d BG:%d]", fgExec, bgExec)).m_130940_(ChatFormatting.DARK_GREEN));
        net.minecraft.network.chat.MutableComponent pendingLine = kv("Pending", String.valueOf(pending), ChatFormatting.YELLOW)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " (BG Q:%d)", bgQueue)).m_130940_(ChatFormatting.GOLD));
        net.minecraft.network.chat.MutableComponent ratesLine;
        if (snap != null) {
            ratesLine = kv("Rates", String.format(Locale.US, "submit=%.1f/s exec=%.1f/s", submitRate, execRate), ChatFormatting.DARK_AQUA);
        } else {
            ratesLine = kv("Telemetry", "awaiting first sample", ChatFormatting.GRAY);
        }
        net.minecraft.network.chat.MutableComponent dropsLine = kv("Dropped", String.valueOf(dropped), ChatFormatting.RED)
            .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, " (dups:%d)", duplicatesCancelled)).m_130940_(ChatFormatting.DARK_RED));

        net.minecraft.network.chat.MutableComponent[] lines = new net.minecraft.network.chat.MutableComponent[]{
            detectedLine,
            featuresLine,
            bridgeLine,
            submittedLine,
            executedLine,
            pendingLine,
            ratesLine,
            dropsLine
        };
        ctx.getSource().m_288197_(() -> boxed("C2ME Bridge", lines), false);
        return 1;
    }
    
    /**
     * Emits the latest snapshot as one JSON object assembled by hand. A missing snapshot prints
     * {}, so the output still parses.
     */
    private static int statsJson(CommandContext<CommandSourceStack> ctx) {
        SchedulerSnapshot s = TelemetryService.latest();
        if (s == null) {
            ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_("{}"), false);
            return 1;
        }
        // Integers append as plain digits. Rates are formatted with Locale.US to two decimals, so
        // the decimal separator is a dot as JSON requires. The keys are fixed strings and need no
        // escaping.
        String json = new StringBuilder(512)
            .append('{')
            .append("\"ts\":").append(s.timestampMillis).append(',')
            .append("\"submitted\":").append(s.submittedTotal).append(',')
            .append("\"executed\":").append(s.executedTotal).append(',')
            .append("\"foregroundExecuted\":").append(s.foregroundExecuted).append(',')
            .append("\"backgroundExecuted\":").append(s.backgroundExecuted).append(',')
            .append("\"dropped\":").append(s.droppedTotal).append(',')
            .append("\"duplicatesCancelled\":").append(s.duplicatesCancelled).append(',')
            .append("\"bgSubmitted\":").append(s.backgroundSubmittedTotal).append(',')
            .append("\"pending\":").append(s.pendingUnique).append(',')
            .append("\"bgQ\":").append(s.backgroundQueue).append(',')
            .append("\"submitRate\":").append(String.format(Locale.US, "%.2f", s.submitRatePerSec)).append(',')
            .append("\"execRate\":").append(String.format(Locale.US, "%.2f", s.execRatePerSec)).append(',')
            .append("\"dropRate\":").append(String.format(Locale.US, "%.2f", s.dropRatePerSec)).append(',')
            .append("\"bgRate\":").append(String.format(Locale.US, "%.2f", s.backgroundSubmitRatePerSec))
            .append('}')
            .toString();
        ctx.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(json).m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        return 1;
    }
    
    private static int resetSchedulerCounters(CommandContext<CommandSourceStack> ctx) {
        // Counters are not reset; only an informational message is sent
        ctx.getSource().m_288197_(() -> styledInfo("Scheduler", "No-op reset (counters accumulate; restart server for hard reset)"), true);
        return 1;
    }
    
    /**
     * Shows the aggregation strategy, the current AsyncManager batch size and the background score
     * threshold, rounded to two decimals, on one line.
     */
    private static int showConfig(CommandContext<CommandSourceStack> ctx) {
        String strategy = String.valueOf(MultithreadingConfig.AGGREGATION_STRATEGY);
        int batch = AsyncManager.getBatchSize();
        double bgth = MultithreadingConfig.BACKGROUND_SCORE_THRESHOLD;
        ctx.getSource().m_288197_(() -> styledInfo("Config", "aggregation=" + strategy + " batch=" + batch + " bgThreshold=" + String.format(Locale.US, "%.2f", bgth)), false);
        return 1;
    }
    
    /**
     * Writes the threshold into the static config field and then persists it. If saving throws,
     * the field already holds the new value while the reply reports failure with result 0.
     */
    private static int setBackgroundThreshold(CommandContext<CommandSourceStack> ctx, double value) {
        try {
            // Values outside [0.0, 1.0] throw before anything is written, and the catch turns that
            // into an error reply.
            if (value < 0.0 || value > 1.0) throw new IllegalArgumentException("value must be in [0.0,1.0]");
            MultithreadingConfig.BACKGROUND_SCORE_THRESHOLD = value;
            // Persist so the threshold is saved after /lc2h config set
            MultithreadingConfig.savePermaConfig();
            ctx.getSource().m_288197_(() -> styledSuccess("Config", "Set bgThreshold=" + String.format(Locale.US, "%.2f", value)), true);
            return 1;
        } catch (Throwable t) {
            ctx.getSource().m_81352_(styledError("Config", "Failed: " + t.getMessage()));
            return 0;
        }
    }

    /**
     * Deletion is left to PrecomputedDataSpillStore.wipeDisk. Any thrown error is reported with
     * its message and result 0.
     */
    private static int wipeDiskCache(CommandContext<CommandSourceStack> ctx) {
        try {
            PrecomputedDataSpillStore.wipeDisk();
            ctx.getSource().m_288197_(() -> styledSuccess("Cache", "Disk spill cache wiped"), true);
            return 1;
        } catch (Throwable t) {
            ctx.getSource().m_81352_(styledError("Cache", "Failed: " + t.getMessage()));
            return 0;
        }
    }

    // Styling helpers for a cleaner, pretty UI
    private static net.minecraft.network.chat.MutableComponent styledSuccess(String tag, String msg) {
        // The three styled helpers share one shape: a bracketed tag colored by outcome (green
        // success, aqua info, red error) followed by the message in white.
        return net.minecraft.network.chat.Component.m_237113_("[" + tag + "] ").m_130940_(net.minecraft.ChatFormatting.GREEN)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(msg).m_130940_(net.minecraft.ChatFormatting.WHITE));
    }
    private static net.minecraft.network.chat.MutableComponent styledInfo(String tag, String msg) {
        return net.minecraft.network.chat.Component.m_237113_("[" + tag + "] ").m_130940_(net.minecraft.ChatFormatting.AQUA)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(msg).m_130940_(net.minecraft.ChatFormatting.WHITE));
    }
    private static net.minecraft.network.chat.MutableComponent styledError(String tag, String msg) {
        return net.minecraft.network.chat.Component.m_237113_("[" + tag + "] ").m_130940_(net.minecraft.ChatFormatting.RED)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(msg).m_130940_(net.minecraft.ChatFormatting.WHITE));
    }
    /**
     * Key in gray with a colon, then the value in the caller's color. Most panel rows are built
     * from this.
     */
    private static net.minecraft.network.chat.MutableComponent kv(String key, String value, net.minecraft.ChatFormatting valueColor) {
        return net.minecraft.network.chat.Component.m_237113_(key + ": ").m_130940_(net.minecraft.ChatFormatting.GRAY)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(value).m_130940_(valueColor));
    }
    /**
     * Frames the rows as text: top border, title row, one framed row per non-null line, then the
     * bottom border, with newline components between rows. The border is the title length plus 10,
     * clamped to 10..42 dashes. "Power Profile" (13 characters) gives 23, and a 40-character title
     * is held to 42.
     */
    private static net.minecraft.network.chat.MutableComponent boxed(String title, net.minecraft.network.chat.MutableComponent[] lines) {
        String border = repeat('-', Math.max(10, Math.min(42, title.length() + 10)));
        net.minecraft.network.chat.MutableComponent top = net.minecraft.network.chat.Component.m_237113_("+" + border + "+").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY);
        net.minecraft.network.chat.MutableComponent head = net.minecraft.network.chat.Component.m_237113_("| ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(title).m_130940_(net.minecraft.ChatFormatting.GOLD))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(" |").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
        // The bottom border is derived from top, so both have the same dashes and color.
        net.minecraft.network.chat.MutableComponent bottom = top.m_6881_();
        // Starts from an empty component, so every part is appended after it in order.
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.m_237119_().m_7220_(top).m_7220_(net.minecraft.network.chat.Component.m_237113_("\n")).m_7220_(head).m_7220_(net.minecraft.network.chat.Component.m_237113_("\n"));
        for (net.minecraft.network.chat.MutableComponent c : lines) {
            // Null entries are skipped rather than drawn as empty rows.
            if (c == null) continue;
            out = out.m_7220_(net.minecraft.network.chat.Component.m_237113_("| ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)).m_7220_(c).m_7220_(net.minecraft.network.chat.Component.m_237113_(" |").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY)).m_7220_(net.minecraft.network.chat.Component.m_237113_("\n"));
        }
        return out.m_7220_(bottom);
    }

    // nicer "stat bar" used for cache/queue/load displays
    private static net.minecraft.network.chat.MutableComponent barStat(String label, int value, int max, net.minecraft.ChatFormatting barColor) {
        // Draws a 20-cell bar of value/max, then "value/max" and a percentage. Example: 150 of 200
        // gives pct 0.75, 15 filled cells and a yellow "(75%)". The percentage color switches at
        // 70% and 90%, while the bar keeps the caller's color.
        int barLen = 20;
        StringBuilder bar = new StringBuilder();
        // A non-positive max has no usable ratio, so a gray shaded bar with N/A is returned
        // instead of dividing.
        if (max <= 0) {
            for (int i=0;i<barLen;i++) bar.append('▒');
            return net.minecraft.network.chat.Component.m_237113_(label + ": ").m_130940_(ChatFormatting.GOLD)
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(bar.toString()).m_130940_(ChatFormatting.GRAY))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(" N/A").m_130940_(ChatFormatting.DARK_GRAY));
        }
        double pct = (double) value / max;
        int filled = (int) Math.round(pct * barLen);
        // Cells past the filled count use a shaded block. If value exceeds max, every cell fills
        // but the text still shows the overflow, for example "30/20 (150%)".
        for (int i=0;i<barLen;i++) bar.append(i < filled ? '█' : '▒');
        net.minecraft.ChatFormatting pctColor = pct >= 0.9 ? ChatFormatting.RED : (pct >= 0.7 ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        return net.minecraft.network.chat.Component.m_237113_(label + ": ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(bar.toString()).m_130940_(barColor))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format(" %d/%d ", value, max)).m_130940_(ChatFormatting.GRAY))
                .m_7220_(net.minecraft.network.chat.Component.m_237113_(String.format("(%.0f%%)", pct * 100.0)).m_130940_(pctColor));
    }

    /**
     * A negative count returns an empty string. The max keeps the StringBuilder capacity
     * non-negative, since a negative capacity would throw.
     */
    private static String repeat(char c, int n) { StringBuilder sb = new StringBuilder(Math.max(0,n)); for (int i=0;i<n;i++) sb.append(c); return sb.toString(); }

    private static String yesNo(boolean flag) {
        return flag ? "YES" : "NO";
    }

    /**
     * Any profile other than BOOST or CONSERVE, BALANCED included, falls to the default branch.
     */
    private static String profileLabel(MultithreadingConfig.PowerProfile profile) {
        return switch (profile) {
            case BOOST -> "Boost";
            case CONSERVE -> "Conserve";
            default -> "Balanced";
        };
    }

    /**
     * Uses the same cases as profileLabel, with Balanced and any other profile in aqua.
     */
    private static ChatFormatting profileColor(MultithreadingConfig.PowerProfile profile) {
        return switch (profile) {
            case BOOST -> ChatFormatting.GOLD;
            case CONSERVE -> ChatFormatting.YELLOW;
            default -> ChatFormatting.AQUA;
        };
    }

    /**
     * Divides by 1024 until the value is under 1024 or TB is reached. Bytes print as a whole
     * number and larger units to one decimal: 500 gives "500 B", 1536 gives "1.5 KB", and zero or
     * a negative count gives "0 B".
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        double value = bytes;
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return unit == 0
            ? String.format(Locale.US, "%.0f %s", value, units[unit])
            : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

}
