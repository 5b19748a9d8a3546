// Stand-in for Minecraft's DefaultedRegistry (host type): maps registered objects to their ids.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class DefaultedRegistry<T> {
    private final Map<T, ResourceLocation> keys = new ConcurrentHashMap<>();
    private final ResourceLocation defaultKey;

    public DefaultedRegistry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        keys.put(value, id);
        return value;
    }

    public ResourceLocation m_7981_(T value) {
        return keys.getOrDefault(value, defaultKey);
    }
}
