// Stand-in for Minecraft's Tag (host type): a value of the NBT save format.
package net.minecraft.nbt;

public interface Tag {
}
