// Stand-in for Minecraft's ServerGamePacketListenerImpl (host type): a player's connection; a chat
// packet reaches the player as a message.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        // Only system chat packets are delivered here; Minecraft sends every packet.
        if (packet instanceof ClientboundSystemChatPacket chat) {
            player.m_5661_(chat.content(), chat.overlay());
        }
    }
}
