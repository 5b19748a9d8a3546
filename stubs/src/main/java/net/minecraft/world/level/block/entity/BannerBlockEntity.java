// Stand-in for Minecraft's BannerBlockEntity (host type).
package net.minecraft.world.level.block.entity;

public class BannerBlockEntity extends BlockEntity {
}
