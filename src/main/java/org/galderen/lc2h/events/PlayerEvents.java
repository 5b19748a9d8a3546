/*
 * Listens on the Forge event bus for player logouts and player ticks. On logout it removes the
 * player's live-stats entry through LC2HCommand. On each tick it runs a chain of early-return
 * checks, and only when C2MECompatManager reports C2MEF does it send a single styled chat warning
 * about the incompatibility.
 */
package org.galderen.lc2h.events;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.galderen.lc2h.commands.LC2HCommand;
import org.galderen.lc2h.integration.c2me.C2MECompatManager;

@Mod.EventBusSubscriber(modid = "lc2h", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerEvents {

    /**
     * Static, so it is shared by every player; only this class sets it, and only to true, so the
     * warning goes to at most one player while the class stays loaded.
     */
    private static boolean c2mefMessageSent = false;

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player's UUID is the key under which LC2HCommand keeps live-stats state, so the
        // entry is dropped when the player leaves.
        UUID playerId = event.getEntity().m_20148_();
        LC2HCommand.removeLiveStatsPlayer(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player tick events arrive in both START and END phases, so filtering to START keeps the
        // checks below to one pass per tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        if (!(event.player instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        if (player.m_9236_().f_46443_) {
            return;
        }

        if (!C2MECompatManager.isC2MEFDetected()) {
            return;
        }

        if (c2mefMessageSent) {
            return;
        }

        MinecraftServer server = player.m_9236_().m_7654_();
        if (server.m_6982_()) {
            return;
        }

        // Wait until the player has actually moved before showing the warning
        Vec3 delta = player.m_20184_();
        // Only an exact zero on all three components counts as not moved, so even a tiny drift
        // lets the warning through.
        if (delta.f_82479_ == 0.0 && delta.f_82480_ == 0.0 && delta.f_82481_ == 0.0) {
            return;
        }

        Component tag = Component.m_237113_("[LC2H Dev]").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
        Component message = Component.m_237113_(" Incompatibility detected: ").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD);
        Component advice = Component.m_237113_("C2MEF is incompatible with LC2H. Please use Sinytra Connector + C2ME Fabric instead. ").m_130940_(ChatFormatting.YELLOW);
        Component extra = Component.m_237113_("I am sorry about this - until the mod author provides fixes or reaches out, they cannot be used with this mod.").m_130940_(ChatFormatting.GRAY);
        // The four styled pieces are appended in order to an empty component, so the tag,
        // headline, advice and note appear as one chat line.
        Component built = Component.m_237119_().m_7220_(tag).m_7220_(message).m_7220_(advice).m_7220_(extra);

        player.m_213846_(built);
        // The flag is set only after the send, so any earlier return leaves it false and the check
        // runs again on a later tick.
        c2mefMessageSent = true;
    }
}
