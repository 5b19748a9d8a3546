// Stand-in for Minecraft's AbstractBannerBlock (host type).
package net.minecraft.world.level.block;

public abstract class AbstractBannerBlock extends Block {
}
