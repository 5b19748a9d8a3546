/*
 * Bridge that reports itself inactive and does nothing to chunk loading, tickets or player
 * tracking. Its only work is passing tasks to the given event loop. The subclasses shown here
 * override only isActive, so whether they count as active depends on the detection flags they
 * read.
 */
package org.galderen.lc2h.integration.c2me.runtime;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.chunk.LevelChunk;

import org.galderen.lc2h.integration.c2me.api.C2MEBridge;
import org.galderen.lc2h.integration.c2me.detection.DetectionResult;
import org.galderen.lc2h.logging.LCLogger;

/** Inactive bridge that leaves C2ME's systems untouched and only runs tasks on the given event loop. */
public class ConservativeBridge implements C2MEBridge {
    /**
     * Kept for subclasses, which decide whether they are active from its flags.
     */
    protected final DetectionResult detection;

    public ConservativeBridge(DetectionResult detection) {
        this.detection = Objects.requireNonNull(detection, "detection");
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public Optional<CompletableFuture<LevelChunk>> requestChunk(ServerLevel level, SectionPos pos) {
        // An empty result tells the caller that this bridge does not supply the chunk.
        return Optional.empty();
    }

    @Override
    public void syncTicket(ServerLevel level, SectionPos pos, int levelPriority) {
        // Tickets are left untouched
    }

    @Override
    public void scheduleOnLCMulti(BlockableEventLoop<?> eventLoop, Runnable task) {
        // A null loop or a null task is ignored without logging.
        if (eventLoop == null || task == null) {
            return;
        }
        try {
            eventLoop.execute(task);
        } catch (Throwable throwable) {
            LCLogger.warn("ConservativeBridge: failed to schedule task: " + throwable.getMessage());
        }
    }

    @Override
    public void onPlayerEntered(ServerLevel level, ServerPlayer player) {
    }

    @Override
    public void onPlayerLeft(ServerLevel level, ServerPlayer player) {
    }

    @Override
    public void shutdown() {
    }
}
