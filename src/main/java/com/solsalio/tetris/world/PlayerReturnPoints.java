package com.solsalio.tetris.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Where each player stood before the arena took them, so they can be sent back afterwards.
 * Kept in memory only; a server restart forgets every point.
 */
public final class PlayerReturnPoints {
    private static final Map<UUID, ReturnPoint> POINTS = new ConcurrentHashMap<>();

    private PlayerReturnPoints() {
    }

    public record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
    }

    /** Stores the player's current dimension, position and facing, replacing any earlier point. */
    public static void capture(ServerPlayer player) {
        capture(player.getUUID(), new ReturnPoint(player.level().dimension(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
    }

    public static void capture(UUID playerId, ReturnPoint point) {
        if (playerId == null || point == null) return;
        POINTS.put(playerId, point);
    }

    /** Null when the player has no stored point. */
    public static ReturnPoint get(UUID playerId) {
        return playerId == null ? null : POINTS.get(playerId);
    }

    public static void clear(UUID playerId) {
        if (playerId != null) POINTS.remove(playerId);
    }
}
