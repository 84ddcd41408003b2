// Stand-in for Minecraft's ChatFormatting (not the real game): the colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GRAY, GREEN, AQUA, LIGHT_PURPLE, YELLOW, WHITE
}
