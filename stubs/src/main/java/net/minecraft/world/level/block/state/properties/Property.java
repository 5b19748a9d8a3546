// Stand-in for Minecraft's Property (host type): a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String m_61708_() {
        return name;
    }

    /** The allowed values; the first is a block's default. */
    public abstract List<T> m_6908_();
}
