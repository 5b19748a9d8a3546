// Stand-in for Minecraft's ChatFormatting (host type): the colour and style codes of chat text.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only some of Minecraft's formatting codes are listed here.
     */
    DARK_GRAY, GRAY, WHITE, RED, DARK_RED, GOLD, YELLOW, GREEN, DARK_GREEN, AQUA, DARK_AQUA, BLUE, LIGHT_PURPLE, BOLD, ITALIC
}
