// Stand-in for Minecraft's Blocks (host type): the few blocks the stand-in world uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block());
    public static final Block f_50069_ = register("stone", new Block());
    /**
     * Grass and vine carry no properties here, while Minecraft's have a snowy flag and per-side
     * vine faces, so any two of their states are equal.
     */
    public static final Block f_50440_ = register("grass_block", new Block());
    public static final Block f_50191_ = register("vine", new Block());
    public static final Block f_50359_ = register("tall_grass", new Block(BlockStateProperties.f_61401_));
    public static final Block f_50360_ = register("large_fern", new Block(BlockStateProperties.f_61401_));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }
}
