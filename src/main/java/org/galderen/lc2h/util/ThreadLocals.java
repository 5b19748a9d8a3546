package org.galderen.lc2h.util;

import net.minecraft.core.BlockPos;

public final class ThreadLocals {
    private ThreadLocals() {
    }

    // Reusable MutableBlockPos per-thread to avoid allocations in hot paths.
    private static final ThreadLocal<BlockPos.MutableBlockPos> MUTABLE_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * Each call resets and returns the same per-thread object, so a caller must not keep it across
     * another call on that thread.
     */
    public static BlockPos.MutableBlockPos mutablePos() {
        BlockPos.MutableBlockPos p = MUTABLE_POS.get();
        // reset to safe default
        p.m_122178_(0, 0, 0);
        return p;
    }
}
