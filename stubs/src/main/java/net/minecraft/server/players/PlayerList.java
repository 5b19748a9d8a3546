// Stand-in for Minecraft's PlayerList (host type): the players online.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }
}
