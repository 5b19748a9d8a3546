// Stand-in for Minecraft's ResourceKey (host type): the id of a registry entry, such as a dimension.
package net.minecraft.resources;

public class ResourceKey<T> {
    private final ResourceLocation registry;
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public ResourceLocation m_135782_() { return location; }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
