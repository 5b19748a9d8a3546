// Stand-in for Minecraft's Block (host type): a kind of block and its default state.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final BlockState defaultState;

    public Block(Property<?>... properties) {
        Map<Property<?>, Object> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.m_6908_().get(0));
        this.defaultState = new BlockState(this, values);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
