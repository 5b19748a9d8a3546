// Stand-in for Minecraft's BlockEntity (host type).
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
