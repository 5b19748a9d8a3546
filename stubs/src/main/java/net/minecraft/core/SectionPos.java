// Stand-in for Minecraft's SectionPos (host type): a 16x16x16 section position; only named by the C2ME bridge.
package net.minecraft.core;

public class SectionPos {
}
