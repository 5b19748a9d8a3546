// Stand-in for Minecraft's HangingEntity (host type): a painting or item frame that needs a support.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class HangingEntity extends Entity {
    protected HangingEntity(Level level, Vec3 position) {
        super(level, position);
    }

    public abstract boolean m_7088_();
}
