// Stand-in for Minecraft's server (not the real game): a player list and one level, the overworld.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Null for a dimension that is not loaded (only the overworld is). */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
