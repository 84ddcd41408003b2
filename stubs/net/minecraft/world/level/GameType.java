// Stand-in for Minecraft's GameType (not the real game): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, SPECTATOR
}
