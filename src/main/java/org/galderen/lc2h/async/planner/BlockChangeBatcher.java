package org.galderen.lc2h.async.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.galderen.lc2h.config.MultithreadingConfig;

/**
 * Orders a plan's block changes for column-batched application. Kept beside GenerationPlan, not in
 * the mixin package, because Mixin refuses to load a plain class from there.
 */
public final class BlockChangeBatcher {
    /**
     * Keys go in the order the class doc gives; the last key decides the order within one column.
     */
    private static final Comparator<GenerationPlan.BlockChange> COLUMN_ORDER =
        Comparator.<GenerationPlan.BlockChange>comparingInt(c -> c.pos.m_123341_())
            .thenComparingInt(c -> c.pos.m_123343_())
            .thenComparingInt(c -> c.pos.m_123342_());

    private BlockChangeBatcher() {}

    /**
     * Returns a new list ordered by column (x, z), then y upward. The sort is stable, so a later
     * write to the same position still lands last and wins, and a plant's lower and upper halves
     * stay next to each other. With the batcher switched off the call order is kept.
     */
    public static List<GenerationPlan.BlockChange> sortBatch(List<GenerationPlan.BlockChange> changes) {
        // Always a copy, so the caller's list is never reordered, even with the batcher off.
        List<GenerationPlan.BlockChange> sorted = new ArrayList<>(changes);
        // The flag is read on every call, so switching it takes effect on the next batch.
        if (MultithreadingConfig.ENABLE_ASYNC_DOUBLE_BLOCK_BATCHER) {
            sorted.sort(COLUMN_ORDER);
        }
        return sorted;
    }
}
