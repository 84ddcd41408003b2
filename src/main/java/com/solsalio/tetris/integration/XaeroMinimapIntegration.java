package com.solsalio.tetris.integration;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the minimap suppression: Xaero's Minimap turns itself off on a client that
 * receives this chat text. The formatting codes alone render as nothing, so players see no line.
 */
public final class XaeroMinimapIntegration {
    private static final String NO_MINIMAP = "§n§o§m§i§n§i§m§a§p";

    private XaeroMinimapIntegration() {
    }

    public static void keepHidden(ServerPlayer player) {
        if (player == null) return;
        player.sendSystemMessage(Component.literal(NO_MINIMAP));
    }
}
