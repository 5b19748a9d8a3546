/*
 * Passes player join and leave events to the bridge currently held by C2MEIntegrationState, read
 * anew on each event. With the default ConservativeBridge, both calls do nothing.
 */
package org.galderen.lc2h.integration.c2me.state;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Forwards player join and leave events to the current bridge. */
public final class C2MEIntegrationHooks {
    private C2MEIntegrationHooks() {
    }

    public static void onPlayerEntered(ServerLevel level, ServerPlayer player) {
        C2MEIntegrationState.get().bridge().onPlayerEntered(level, player);
    }

    public static void onPlayerLeft(ServerLevel level, ServerPlayer player) {
        C2MEIntegrationState.get().bridge().onPlayerLeft(level, player);
    }
}
