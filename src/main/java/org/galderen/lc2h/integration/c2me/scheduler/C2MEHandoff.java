/*
 * Static forwarder that fetches the bridge from the C2MEIntegrationState singleton on each call
 * and passes the arguments through unchanged. Because the lookup happens per call, a configure or
 * reset takes effect on the next request.
 */
package org.galderen.lc2h.integration.c2me.scheduler;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.chunk.LevelChunk;

import org.galderen.lc2h.integration.c2me.api.C2MEBridge;
import org.galderen.lc2h.integration.c2me.state.C2MEIntegrationState;

/** Routes chunk requests, ticket syncs and task scheduling to the current bridge. */
public final class C2MEHandoff {
    private C2MEHandoff() {
    }

    public static Optional<CompletableFuture<LevelChunk>> requestChunk(ServerLevel level, SectionPos pos) {
        return bridge().requestChunk(level, pos);
    }

    public static void syncTicket(ServerLevel level, SectionPos pos, int levelPriority) {
        bridge().syncTicket(level, pos, levelPriority);
    }

    public static void scheduleOnLCMulti(BlockableEventLoop<?> eventLoop, Runnable task) {
        bridge().scheduleOnLCMulti(eventLoop, task);
    }

    /**
     * The state's lock is held only for this read, and the bridge call itself runs outside it.
     */
    private static C2MEBridge bridge() {
        return C2MEIntegrationState.get().bridge();
    }
}
