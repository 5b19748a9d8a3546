// Stand-in for Minecraft's ServerPlayer (host type): a connected player; what it is sent goes to its output.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private final String name;
    private final int permissionLevel;
    private volatile Consumer<String> output;

    public ServerPlayer(ServerLevel level, String name, Vec3 position, int permissionLevel, Consumer<String> output) {
        super(level, position);
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    @Override
    public String toString() { return "ServerPlayer['" + name + "']"; }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Writes plain text to the output and drops styles; Minecraft sends a
        // ClientboundSystemChatPacket to the client instead.
        output.accept((actionBar ? "[Action bar] " : "") + message.getString());
    }
}
