/*
 * Operations an integration bridge exposes: chunk requests, ticket syncing, task scheduling,
 * player events and shutdown. requestChunk returns an Optional so an implementation can decline.
 * The player hooks are no-ops unless overridden.
 */
package org.galderen.lc2h.integration.c2me.api;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.chunk.LevelChunk;

public interface C2MEBridge {
    boolean isActive();

    Optional<CompletableFuture<LevelChunk>> requestChunk(ServerLevel level, SectionPos pos);

    void syncTicket(ServerLevel level, SectionPos pos, int ticketLevel);

    void scheduleOnLCMulti(BlockableEventLoop<?> executor, Runnable task);

    default void onPlayerEntered(ServerLevel level, ServerPlayer player) {}

    default void onPlayerLeft(ServerLevel level, ServerPlayer player) {}

    void shutdown();
}
