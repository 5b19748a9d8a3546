// Stand-in for Minecraft's Player (host type).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    protected Player(Level level, Vec3 position) {
        super(level, position);
    }

    /** Shows a message in chat, or on the action bar when actionBar is set. */
    public abstract void m_5661_(Component message, boolean actionBar);
}
