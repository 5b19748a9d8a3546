/*
 * Static entry points that pass chunk requests, ticket syncs and task scheduling on to
 * C2MEHandoff, and player join and leave events on to C2MEIntegrationHooks. Both classes look up
 * the current bridge on every call, so behaviour follows whatever bridge C2MEIntegrationState
 * holds at that moment.
 */
package org.galderen.lc2h.integration.c2me.mixin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.chunk.LevelChunk;

import org.galderen.lc2h.integration.c2me.scheduler.C2MEHandoff;
import org.galderen.lc2h.integration.c2me.state.C2MEIntegrationHooks;

public final class C2MEMixinHooks {
    private C2MEMixinHooks() {
    }

    /**
     * The result is empty when the current bridge does not supply the chunk, which is always the
     * case for ConservativeBridge.
     */
    public static Optional<CompletableFuture<LevelChunk>> requestChunk(ServerLevel level, SectionPos pos) {
        return C2MEHandoff.requestChunk(level, pos);
    }

    public static void syncTicket(ServerLevel level, SectionPos pos, int ticketLevel) {
        C2MEHandoff.syncTicket(level, pos, ticketLevel);
    }

    public static void schedule(BlockableEventLoop<?> eventLoop, Runnable task) {
        C2MEHandoff.scheduleOnLCMulti(eventLoop, task);
    }

    public static void onPlayerEntered(ServerLevel level, ServerPlayer player) {
        C2MEIntegrationHooks.onPlayerEntered(level, player);
    }

    public static void onPlayerLeft(ServerLevel level, ServerPlayer player) {
        C2MEIntegrationHooks.onPlayerLeft(level, player);
    }
}
