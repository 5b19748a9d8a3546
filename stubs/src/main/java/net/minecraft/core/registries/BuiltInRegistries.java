// Stand-in for Minecraft's BuiltInRegistries (host type): the block registry.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>(new ResourceLocation("minecraft", "air"));
}
