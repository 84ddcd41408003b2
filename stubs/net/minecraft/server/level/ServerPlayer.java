// Stand-in for Minecraft's ServerPlayer (not the real game): prints what the player is shown as "[NAME] text".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yaw, float pitch) {
        setLevel(newLevel);
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }

    /** Operators have level 4 (the server's default op level), everyone else 0. */
    public boolean hasPermissions(int level) {
        return (server.getPlayerList().isOp(getGameProfile()) ? 4 : 0) >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, server.getPlayerList().isOp(getGameProfile()) ? 4 : 0);
    }

    public void sendSystemMessage(Component message) {
        show(message);
    }

    /** The action bar (actionBar true) and the chat are printed alike. */
    public void displayClientMessage(Component message, boolean actionBar) {
        show(message);
    }

    // Formatting codes draw nothing, so a message made only of them (Xaero's "no minimap") is not printed.
    private void show(Component message) {
        String text = message.getString().replaceAll("§.", "");
        if (!text.isBlank()) {
            System.out.println("[" + getGameProfile().getName() + "] " + text);
        }
    }
}
