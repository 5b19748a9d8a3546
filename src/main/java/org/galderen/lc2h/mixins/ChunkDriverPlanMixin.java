/*
 * Moves Lost Cities chunk-driver block writes off generation worker threads and onto the server
 * thread. When actuallyGenerate starts on a thread whose name looks pooled and that is not a
 * Distant Horizons job, a per-thread GenerationPlan is opened, and each setBlock during that run
 * is recorded into it instead of reaching the world. On return, the recorded changes are sorted,
 * grouped into vertical columns and announced to the LOD producer. A runnable then applies them on
 * the server a slice of columns at a time, placing two-part blocks as matched halves, and a final
 * pass repairs upper halves left without their lower half. The return hook clears the thread-local
 * slot on each of its exit paths.
 */
package org.galderen.lc2h.mixins;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.galderen.lc2h.async.planner.BlockChangeBatcher;
import org.galderen.lc2h.async.planner.GenerationPlan;
import org.galderen.lc2h.async.terrain.TerrainFeatureOptimizer;
import org.galderen.lc2h.integration.distanthorizons.DistantHorizonsDetector;
import org.galderen.lc2h.lod.LODProducer;
import org.galderen.lc2h.logging.LCLogger;
import org.galderen.lc2h.util.RateLimitedLogger;
import org.galderen.lc2h.world.FootprintReservationManager;
import org.galderen.lc2h.worldgen.CityChunkRegistry;
import org.galderen.lc2h.worldgen.CityChunkSpawnProtector;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "mcjty.lostcities.worldgen.ChunkDriver", remap = false)
public class ChunkDriverPlanMixin {

    /**
     * Holds the plan for the generation now running on this thread; null means writes go straight
     * to the world. Only the head hook of actuallyGenerate sets it, and the return hook clears it.
     */
    private static final ThreadLocal<GenerationPlan> CURRENT_PLAN = new ThreadLocal<>();

    // Redirect per-block SetBlock calls into the plan to avoid worker thread writes
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void lcmulti$injectSetBlock(BlockPos pos, BlockState state, CallbackInfo ci) {
        // With a plan active, the write is recorded with flag value 3, the same default the apply
        // step uses for an entry without flags, and the original setBlock is cancelled. With no
        // plan (server thread, DH job, or no generation in progress) the original write runs
        // unchanged.
        GenerationPlan plan = CURRENT_PLAN.get();
        if (plan != null) {
            plan.add(pos, state, 3);
            ci.cancel();
        }
    }

    /**
     * Runs before each actuallyGenerate; a plan is opened only when both checks below pass, and
     * any plan already in the slot is replaced by a fresh one.
     */
    @Inject(method = "actuallyGenerate", at = @At("HEAD"))
    private void lcmulti$beginPlan(CallbackInfo ci) {
        // Only activate plan when running on async/worker threads and NOT inside a DH job.
        String tname = Thread.currentThread().getName();
        // This is a heuristic on the thread name. Nearly any pooled thread matches, because
        // "thread" and "pool" are very broad substrings; the main "Server thread" is left out, so
        // its writes stay direct.
        boolean looksLikeWorker = false;
        if (tname != null) {
            String tn = tname.toLowerCase();
            // Lower-casing makes the match case-insensitive. Example: "ForkJoinPool-1-worker-3"
            // becomes "forkjoinpool-1-worker-3" and matches on "forkjoin", "pool" and "worker".
            if ((tn.contains("worker") || tn.contains("forkjoin") || tn.contains("prioritytaskpicker") || tn.contains("pool") || tn.contains("thread")) && !tn.equals("server thread")) {
                looksLikeWorker = true;
            }
        }
        boolean isDH = false;
        // If the DH check throws, the error is logged and the thread is treated as not a DH job,
        // so a worker-looking thread still gets a plan.
        try {
            isDH = DistantHorizonsDetector.isCurrentThreadDH();
        } catch (Throwable t) {
            LCLogger.error("DistantHorizonsDetector check failed", t);
        }

        // Both conditions are needed; otherwise nothing is set and the setBlock hook lets writes
        // through directly.
        if (looksLikeWorker && !isDH) {
            CURRENT_PLAN.set(new GenerationPlan());
        }
    }

    @Inject(method = "actuallyGenerate", at = @At("RETURN"))
    private void lcmulti$applyPlan(CallbackInfo ci) {
        // Runs when actuallyGenerate returns normally. A missing or empty plan has nothing to
        // schedule, so the slot is just cleared.
        GenerationPlan plan = CURRENT_PLAN.get();
        if (plan == null || plan.size() == 0) {
            CURRENT_PLAN.remove();
            return;
        }
        try {
            MinecraftServer server = LCLogger.getServer();
            if (server != null) {
                // The level whose chunk is generating on this thread, and where the writes go; the
                // overworld when unknown.
                WorldGenRegion region = TerrainFeatureOptimizer.getGeneratingRegion();
                Level level = region != null ? region.m_6018_() : server.m_129783_();
                // The batch is sorted once here. The column grouping and the LOD hint both use
                // this order, and the final repair pass walks the same list.
                List<GenerationPlan.BlockChange> changes = BlockChangeBatcher.sortBatch(plan.getChanges());

                // The LinkedHashMap keeps columns in the order their first change appears in the
                // sorted batch.
                Map<Long, List<GenerationPlan.BlockChange>> columns = new LinkedHashMap<>();
                for (GenerationPlan.BlockChange bc : changes) {
                    // Column key: x in the high 32 bits and the low 32 bits of z in the low half,
                    // so a negative z does not spill into x. Example: x=1, z=-1 gives
                    // 0x00000001FFFFFFFF.
                    long key = ((long) bc.pos.m_123341_()) << 32 | (bc.pos.m_123343_() & 0xFFFFFFFFL);
                    columns.computeIfAbsent(key, k -> new ArrayList<>()).add(bc);
                }
                List<List<GenerationPlan.BlockChange>> columnList = new ArrayList<>(columns.values());
                int columnsCount = columnList.size();
                // Slice size per server task is about a sixteenth of the columns, at least 1 and
                // at most 64. Examples: 10 columns gives 10/16=0, raised to 1 (10 tasks); 320
                // gives 20 (16 tasks); 2000 gives 125, capped to 64 (32 tasks).
                int colsPerTask = Math.max(1, Math.min(64, Math.max(1, columnsCount / 16)));
                // Shared cursor into columnList. Each run claims the next slice with getAndAdd,
                // and the runnable only requeues itself after finishing a slice, so one slice runs
                // at a time.
                final AtomicInteger colIdx = new AtomicInteger(0);

                try {
                    // The hint gets the full sorted change list on the generating thread, before
                    // any block is written. A failure is logged and does not stop the apply.
                    LODProducer.publishHint(level, changes);
                } catch (Throwable t) {
                    LCLogger.error("LOD hint publish failed", t);
                }

                // Applies one slice of columns per run on the server thread and requeues itself
                // until all are done, then runs the repair pass.
                Runnable applyChunk = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int startCol = colIdx.getAndAdd(colsPerTask);
                            // Reached only if the cursor is already past the end; the run then
                            // clears this thread's slot and stops without the repair pass.
                            if (startCol >= columnList.size()) {
                                CURRENT_PLAN.remove();
                                return;
                            }
                            int endCol = Math.min(columnList.size(), startCol + colsPerTask);

                            for (int c = startCol; c < endCol; c++) {
                                List<GenerationPlan.BlockChange> column = columnList.get(c);
                                try {
                                    if (level != null) {
                                        // Per-column staging. placements holds one entry per
                                        // position, and a later put for the same position replaces
                                        // the earlier one. reserved holds the keys of positions
                                        // claimed by a lower half and the block above it.
                                        Map<BlockPos, AbstractMap.SimpleEntry<BlockState, Integer>> placements = new LinkedHashMap<>();
                                        Set<Long> reserved = new HashSet<>();

                                        for (GenerationPlan.BlockChange bc : column) {
                                            try {
                                                Block b = bc.state.m_60734_();
                                                // Two-part blocks of either checked type are handled
                                                // here and skip the general path below via continue.
                                                // A state without the half property is treated as a
                                                // lower half.
                                                if (b == Blocks.f_50359_ || b == Blocks.f_50360_) {
                                                    boolean isLower = true;
                                                    try {
                                                        if (bc.state.m_61138_(BlockStateProperties.f_61401_)) {
                                                            isLower = bc.state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER;
                                                        }
                                                    } catch (Throwable t) {
                                                        LCLogger.error("Error checking DOUBLE_BLOCK_HALF for " + bc.pos, t);
                                                    }

                                                    BlockPos up = bc.pos.m_7494_();
                                                    if (isLower) {
                                                        // Reserve key is the column key XOR y. Example: x=0,
                                                        // z=2, y=64 gives 2 ^ 64 = 66, and the block above
                                                        // gives 2 ^ 65 = 67. Later ordinary changes at
                                                        // either position in this column are then dropped.
                                                        reserved.add(((bc.pos.m_123341_() & 0xFFFFFFFFL) << 32 | (bc.pos.m_123343_() & 0xFFFFFFFFL)) ^ bc.pos.m_123342_());
                                                        reserved.add(((up.m_123341_() & 0xFFFFFFFFL) << 32 | (up.m_123343_() & 0xFFFFFFFFL)) ^ up.m_123342_());

                                                        // Place lower half immediately
                                                        placements.put(bc.pos, new AbstractMap.SimpleEntry<>(bc.state, bc.flags));
                                                        // Place upper half as a matching UPPER state if possible
                                                        try {
                                                            // The upper half keeps every other property of the
                                                            // lower state, with only the half switched to UPPER.
                                                            // If that throws, the lower state itself is staged
                                                            // above instead.
                                                            BlockState upperState = bc.state;
                                                            if (upperState.m_61138_(BlockStateProperties.f_61401_)) {
                                                                upperState = upperState.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER);
                                                            }
                                                            // Avoid overwriting an existing planned entry unexpectedly
                                                            if (!placements.containsKey(up)) {
                                                                placements.put(up, new AbstractMap.SimpleEntry<>(upperState, bc.flags));
                                                            }
                                                        } catch (Throwable t) {
                                                            LCLogger.error("Failed to synthesize upper state for " + bc.pos, t);
                                                            if (!placements.containsKey(up)) {
                                                                placements.put(up, new AbstractMap.SimpleEntry<>(bc.state, bc.flags));
                                                            }
                                                        }
                                                    } else {
                                                        // A state whose half is not LOWER is staged as-is at
                                                        // its own position. It replaces anything staged
                                                        // there, including an upper half synthesized from
                                                        // the block below.
                                                        placements.put(bc.pos, new AbstractMap.SimpleEntry<>(bc.state, bc.flags));
                                                    }
                                                    continue;
                                                }
                                            } catch (Throwable t) {
                                                // If inspecting the state throws, the change falls
                                                // through to the ordinary path below.
                                                LCLogger.error("Error preparing placement for " + bc.pos, t);
                                            }

                                            long posKey = ((bc.pos.m_123341_() & 0xFFFFFFFFL) << 32 | (bc.pos.m_123343_() & 0xFFFFFFFFL));
                                            long combo = posKey ^ bc.pos.m_123342_();
                                            // An ordinary change staged before a two-part block
                                            // stays staged: at the lower position the two-part
                                            // block's put replaces it, and at the position above
                                            // the synthesized upper half is not added.
                                            if (reserved.contains(combo)) continue;
                                            placements.put(bc.pos, new AbstractMap.SimpleEntry<>(bc.state, bc.flags));
                                        }

                                        List<BlockPos> applyOrder = new ArrayList<>(placements.keySet());
                                        // All positions in one column share x and z, so sorting by
                                        // ascending y gives a total order. A lower half is
                                        // therefore written before the block above it.
                                        applyOrder.sort((first, second) -> Integer.compare(first.m_123342_(), second.m_123342_()));
                                        for (BlockPos p : applyOrder) {
                                            try {
                                                AbstractMap.SimpleEntry<BlockState, Integer> e = placements.get(p);
                                                if (e == null) continue;
                                                BlockState s = e.getKey();
                                                // Flags default to 3 when an entry carries none.
                                                int flagsFor = e.getValue() != null ? e.getValue() : 3;

                                                {
                                                    try {
                                                        // The protector may veto a placement. Any error it
                                                        // throws is ignored, and the block is then placed.
                                                        // A chunk Lost Cities marked holds its own city, so
                                                        // its own writes there are not vetoed.
                                                        if (!CityChunkRegistry.isMarked(level, p.m_123341_() >> 4, p.m_123343_() >> 4)
                                                                && CityChunkSpawnProtector.shouldBlockPlacement(level, p, s.m_60734_())) {
                                                            // The skip is logged through the rate-limited logger
                                                            // under the aggressive_block key, and a logging
                                                            // failure is ignored.
                                                            try { RateLimitedLogger.warn("aggressive_block", "Skipped blocked placement at " + p + " block=" + s.m_60734_()); } catch (Throwable ignored) {}
                                                            continue;
                                                        }
                                                    } catch (Throwable ignored) {}
                                                }

                                                try {
                                                    try {
                                                        Block b = s.m_60734_();
                                                        // Both halves are written together, lower first, and
                                                        // each position is recorded as reserved. An upper
                                                        // entry was written with its lower half, so it takes
                                                        // the single-block path.
                                                        boolean upperHalf = s.m_61138_(BlockStateProperties.f_61401_) && s.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER;
                                                        // Taken for a two-part block whose state is not
                                                        // marked UPPER, which includes states without the
                                                        // half property. Both halves use this entry's flags.
                                                        // If either write throws, control falls through to
                                                        // the single-block path for the same state.
                                                        if ((b == Blocks.f_50359_ || b == Blocks.f_50360_) && !upperHalf) {
                                                            try {
                                                                BlockState lower = s;
                                                                if (lower.m_61138_(BlockStateProperties.f_61401_)) {
                                                                    lower = lower.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
                                                                }
                                                                level.m_7731_(p, lower, flagsFor);
                                                                try { FootprintReservationManager.reserve(p.m_123341_(), p.m_123342_(), p.m_123343_()); } catch (Throwable ignored) {}

                                                                BlockPos up = p.m_7494_();
                                                                BlockState upper = s;
                                                                if (upper.m_61138_(BlockStateProperties.f_61401_)) {
                                                                    upper = upper.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER);
                                                                }
                                                                level.m_7731_(up, upper, flagsFor);
                                                                try { FootprintReservationManager.reserve(up.m_123341_(), up.m_123342_(), up.m_123343_()); } catch (Throwable ignored) {}
                                                                continue;
                                                            } catch (Throwable t2) {
                                                            }
                                                        }
                                                    } catch (Throwable ignored) {}

                                                    // States with the half property are written with the
                                                    // two-argument call, which takes no flags; all
                                                    // others use this entry's flags. An upper half
                                                    // staged with its lower half is written here a
                                                    // second time.
                                                    if (s.m_61138_(BlockStateProperties.f_61401_)) {
                                                        level.m_46597_(p, s);
                                                    } else {
                                                        level.m_7731_(p, s, flagsFor);
                                                    }
                                                } catch (Throwable t) {
                                                    LCLogger.error("Error applying block at " + p, t);
                                                    // On any error the write is retried once with the
                                                    // entry's flags; a second failure is only logged.
                                                    try { level.m_7731_(p, s, flagsFor); } catch (Throwable t2) { LCLogger.error("Fallback setBlock also failed at " + p, t2); }
                                                }
                                            } catch (Throwable t) {
                                                LCLogger.error("Failed to apply block change for position: " + p, t);
                                            }
                                        }
                                    }
                                } catch (Throwable t) {
                                    LCLogger.error("Failed during column application", t);
                                }
                            }

                            // More columns remain, so the same runnable, with its cursor, goes
                            // back on the server queue. The repair pass waits for the last slice.
                            if (endCol < columnList.size()) {
                                server.execute(this);
                            } else {
                                try {
                                    // Finally, repair any standing double-plant blocks whose UPPER half
                                    // is missing its matching LOWER half.
                                    try {
                                        // Walks every change in the batch, not just the last
                                        // slice. It only looks at entries whose block is one of
                                        // the two checked types or whose state has the half
                                        // property.
                                        for (GenerationPlan.BlockChange bc : changes) {
                                            try {
                                                BlockPos p = bc.pos;
                                                BlockState wanted = bc.state;
                                                Block blk = wanted.m_60734_();
                                                boolean maybeDouble = false;
                                                try {
                                                    if (blk == Blocks.f_50359_ || blk == Blocks.f_50360_) {
                                                        maybeDouble = true;
                                                    }
                                                } catch (Throwable ignored) {}
                                                try {
                                                    if (wanted.m_61138_(BlockStateProperties.f_61401_)) {
                                                        maybeDouble = true;
                                                    }
                                                } catch (Throwable ignored) {}
                                                if (!maybeDouble) continue;
                                                try {
                                                    BlockState cur = level.m_8055_(p);
                                                    boolean curIsUpper = false;
                                                    try {
                                                        if (cur.m_61138_(BlockStateProperties.f_61401_)) {
                                                            curIsUpper = cur.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER;
                                                        }
                                                    } catch (Throwable ignored) {}
                                                    // Only positions that now hold an UPPER state are
                                                    // checked; anything else is left alone.
                                                    if (!curIsUpper) continue;
                                                    BlockPos below = p.m_7495_();
                                                    BlockState curBelow = level.m_8055_(below);
                                                    BlockState desiredLower = wanted;
                                                    try {
                                                        if (desiredLower.m_61138_(BlockStateProperties.f_61401_)) {
                                                            desiredLower = desiredLower.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
                                                        }
                                                    } catch (Throwable ignored) {}
                                                    // A repair is needed when the block below differs
                                                    // from the wanted block, or when the wanted state
                                                    // has the half property and the block below lacks it
                                                    // or is not LOWER. An error in either test also
                                                    // counts. Example: an upper half sits at y=65 but
                                                    // y=64 holds another block, so the lower state is
                                                    // written at y=64 with flags 3.
                                                    boolean needFix = false;
                                                    try {
                                                        if (curBelow.m_60734_() != desiredLower.m_60734_()) needFix = true;
                                                    } catch (Throwable ignored) {
                                                        needFix = true;
                                                    }
                                                    try {
                                                        if (desiredLower.m_61138_(BlockStateProperties.f_61401_)) {
                                                            if (!curBelow.m_61138_(BlockStateProperties.f_61401_)) needFix = true;
                                                            else if (curBelow.m_61143_(BlockStateProperties.f_61401_) != DoubleBlockHalf.LOWER) needFix = true;
                                                        }
                                                    } catch (Throwable ignored) {
                                                        needFix = true;
                                                    }
                                                    if (needFix) {
                                                        try {
                                                            level.m_7731_(below, desiredLower, 3);
                                                            try { FootprintReservationManager.reserve(below.m_123341_(), below.m_123342_(), below.m_123343_()); } catch (Throwable ignored) {}
                                                        } catch (Throwable ignored) {}
                                                    }
                                                } catch (Throwable t) {
                                                    LCLogger.error("Error during double-plant repair for " + bc.pos, t);
                                                }
                                            } catch (Throwable t) {
                                                LCLogger.error("Error iterating changes during repair", t);
                                            }
                                        }
                                    } catch (Throwable t) {
                                        LCLogger.error("Error during final repair pass", t);
                                    }
                                } catch (Throwable t) {
                                    LCLogger.error("Outer error wrapping repair pass", t);
                                }

                                // Clears the slot of the server thread that ran the last slice.
                                CURRENT_PLAN.remove();
                            }
                        } catch (Throwable t) {
                            // An error escaping a slice clears the slot, is logged and is rethrown
                            // into the server's task queue. The runnable is then not requeued, so
                            // later columns and the repair pass do not run.
                            CURRENT_PLAN.remove();
                            LCLogger.error("Failed during applying generation plan", t);
                            throw new RuntimeException(t);
                        }
                    }
                };

                // Only the first slice is queued here; the runnable queues the rest itself.
                server.execute(applyChunk);
                // The runnable holds the changes, so this worker's next generation starts clean.
                CURRENT_PLAN.remove();
            } else {
                // With no server the plan is discarded and nothing is written.
                LCLogger.warn("No server available to apply GenerationPlan; dropping plan to avoid unsafe writes");
                CURRENT_PLAN.remove();
            }
        } catch (Throwable t) {
            // A failure while preparing or scheduling logs a warning with only the message and
            // discards the plan.
            LCLogger.warn("Could not schedule plan apply: " + t.getMessage());
            CURRENT_PLAN.remove();
        }
    }
}
