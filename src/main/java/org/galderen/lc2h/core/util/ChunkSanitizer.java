/*
 * Runs two independent cleanup passes over a loaded chunk, one over banner block entities and one
 * over hanging entities. When a pass removes something, it logs a rate-limited warning with the
 * count. Each pass is wrapped on its own, so a failure in the banner pass still lets the hanging
 * pass run. Failures are reported only when debug logging is on.
 */
package org.galderen.lc2h.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.galderen.lc2h.util.RateLimitedLogger;

public final class ChunkSanitizer {

    private static final String LOGGER_KEY = "chunk-sanitize";

    private ChunkSanitizer() {
    }

    public static void sanitize(ServerLevel level, LevelChunk chunk) {
        // A null level or chunk makes the call a no-op.
        if (level == null || chunk == null) {
            return;
        }
        try {
            cleanupInvalidBannerBlockEntities(level, chunk);
        } catch (Throwable t) {
            if (org.galderen.lc2h.logging.LCLogger.isDebugEnabled()) {
                org.galderen.lc2h.logging.LCLogger.debug("ChunkSanitizer banner cleanup failed: " + t.getMessage());
            }
        }
        try {
            cleanupInvalidHangingEntities(level, chunk);
        } catch (Throwable t) {
            if (org.galderen.lc2h.logging.LCLogger.isDebugEnabled()) {
                org.galderen.lc2h.logging.LCLogger.debug("ChunkSanitizer hanging cleanup failed: " + t.getMessage());
            }
        }
    }

    // Removes banner block entities whose block is no longer a banner
    private static void cleanupInvalidBannerBlockEntities(ServerLevel level, LevelChunk chunk) {
        Map<BlockPos, BlockEntity> blockEntities = chunk.m_62954_();
        if (blockEntities == null || blockEntities.isEmpty()) {
            return;
        }
        // Positions are gathered first and removed in a second loop, so nothing is removed while
        // the map's entries are being iterated.
        List<BlockPos> toRemove = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockEntity> entry : blockEntities.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockEntity be = entry.getValue();
            // Only BannerBlockEntity values are candidates; every other block entity is left
            // alone.
            if (!(be instanceof BannerBlockEntity)) {
                continue;
            }
            // A banner entity is kept when the block read for its position is an
            // AbstractBannerBlock.
            if (chunk.m_8055_(pos).m_60734_() instanceof AbstractBannerBlock) {
                continue;
            }
            toRemove.add(pos);
        }
        if (toRemove.isEmpty()) {
            return;
        }
        // Both removal calls run for every position, each in its own try. A failure in one still
        // lets the other call and the remaining positions proceed.
        for (BlockPos pos : toRemove) {
            try {
                level.m_46747_(pos);
            } catch (Throwable ignored) {
            }
            try {
                chunk.m_8114_(pos);
            } catch (Throwable ignored) {
            }
        }
        RateLimitedLogger.warn(LOGGER_KEY, "Removed " + toRemove.size() + " orphaned banner block entities in chunk " + describeChunk(chunk));
    }

    // Discards hanging entities in the chunk that fail their survival check
    private static void cleanupInvalidHangingEntities(ServerLevel level, LevelChunk chunk) {
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();
        int maxX = chunk.m_7697_().m_45608_();
        int maxZ = chunk.m_7697_().m_45609_();
        int minY = level.m_141937_();
        int maxY = level.m_151558_();
        // The box spans the chunk's columns and the level's full height, and the +1 extends each
        // upper edge past the last block. For example, X values 16..31 give a box from 16 to 32.
        AABB aabb = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);

        List<HangingEntity> toDiscard = new ArrayList<>();

        List<HangingEntity> candidates = level.m_45976_(HangingEntity.class, aabb);
        for (HangingEntity hanging : candidates) {
            // Entities for which m_7088_ returns false are collected and only discarded after the
            // loop, so the candidate list is never walked while entities are being discarded.
            if (!hanging.m_7088_()) {
                toDiscard.add(hanging);
            }
        }

        if (toDiscard.isEmpty()) {
            return;
        }
        for (HangingEntity entity : toDiscard) {
            try {
                entity.m_146870_();
            } catch (Throwable ignored) {
            }
        }
        RateLimitedLogger.warn(LOGGER_KEY, "Discarded " + toDiscard.size() + " hanging entities lacking supports in chunk " + describeChunk(chunk));
    }

    /**
     * Formats the chunk as its two coordinate fields joined by a comma; a null chunk prints "?".
     */
    private static String describeChunk(LevelChunk chunk) {
        if (chunk == null) {
            return "?";
        }
        return chunk.m_7697_().f_45578_ + "," + chunk.m_7697_().f_45579_;
    }
}
