// Stand-in for Minecraft's ServerPlayerGameMode (not the real game): holds a player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the mode is already the current one. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = mode;
        return true;
    }
}
