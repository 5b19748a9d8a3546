// Stand-in for Minecraft's Entity (host type): something with a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final Vec3 position;
    /** Yaw and pitch in degrees; a stand-in entity keeps facing +z. */
    protected float yRot;
    protected float xRot;

    protected Entity(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public UUID m_20148_() { return uuid; }
    public Level m_9236_() { return level; }
    public Vec3 m_20182_() { return position; }
    /**
     * Always zero; Minecraft returns the stored motion.
     */
    public Vec3 m_20184_() { return Vec3.f_82478_; }

    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 m_20252_(float partialTicks) {
        // partialTicks is ignored; Minecraft interpolates the rotation.
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_), (int) Math.floor(position.f_82481_));
    }

    public ChunkPos m_146902_() {
        BlockPos p = m_20183_();
        return new ChunkPos(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }

    public boolean m_20310_(int permissionLevel) {
        return false;
    }

    public void m_146870_() {
        level.removeEntity(this);
    }
}
