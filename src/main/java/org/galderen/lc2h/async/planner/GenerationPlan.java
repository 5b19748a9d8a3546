/*
 * Collects block placements, in the order add is called, as position, state and flags, so a caller
 * can apply them later. For the two block kinds checked in add, one call records two entries: the
 * lower-half state at the position and the upper-half state one step above it. Nothing here
 * applies the changes. Callers read them through getChanges and size.
 */
package org.galderen.lc2h.async.planner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public class GenerationPlan {

    /**
     * One recorded placement. The flags value is stored as given and never read here.
     */
    public static class BlockChange {
        public final BlockPos pos;
        public final BlockState state;
        public final int flags;

        public BlockChange(BlockPos pos, BlockState state, int flags) {
            this.pos = pos;
            this.state = state;
            this.flags = flags;
        }
    }

    /**
     * For a two-block entry, the lower half is always added before the upper half.
     */
    private final List<BlockChange> changes = new ArrayList<>();

    public void add(BlockPos pos, BlockState state, int flags) {
        // A null position or state is dropped without notice, so size() does not grow.
        if (pos == null || state == null) return;
        BlockPos storedPos = pos;
        try {
            storedPos = pos.m_7949_();
        } catch (Throwable ignored) {
            // If this copy also throws, the caller's own position object is stored.
            try { storedPos = new BlockPos(pos); } catch (Throwable ignore) {}
        }
        try {
            Block block = state.m_60734_();
            // Two-block-tall blocks are recorded as a lower half plus an upper half above it
            if (block == Blocks.f_50359_ || block == Blocks.f_50360_) {
                BlockState lower = state;
                try {
                    // The half is rewritten only when the state has that property; otherwise the
                    // state is recorded unchanged.
                    if (lower.m_61138_(BlockStateProperties.f_61401_)) {
                        lower = lower.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER);
                    }
                } catch (Throwable ignore) {}
                changes.add(new BlockChange(storedPos, lower, flags));
                try {
                    BlockPos up = storedPos.m_7494_();
                    // The upper entry is skipped when the position above has an m_123342_ value of
                    // 320 or more; e.g. a lower half at 319 yields only the lower entry.
                    if (up.m_123342_() < 320) {
                        BlockState upper = state;
                        try {
                            if (upper.m_61138_(BlockStateProperties.f_61401_)) {
                                upper = upper.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER);
                            }
                        } catch (Throwable ignore) {}
                        changes.add(new BlockChange(up, upper, flags));
                    }
                } catch (Throwable ignore) {}
                // If m_60734_ throws, the outer catch falls through and the state is added once,
                // unchanged.
                return;
            }
        } catch (Throwable ignore) {}
        changes.add(new BlockChange(storedPos, state, flags));
    }

    /**
     * Returns the internal list itself, so later calls to add are visible to whoever holds it.
     */
    public List<BlockChange> getChanges() {
        return changes;
    }

    public int size() {
        return changes.size();
    }
}
