package com.solsalio.tetris.client;

import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.network.GameAction;
import com.solsalio.tetris.network.ServerboundArcadeMenuActionPacket;
import com.solsalio.tetris.network.ServerboundGameActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Turns the local player's keys into Tetris input: board actions go to the server, the controls
 * panel and spectator camera change locally, and the number keys drive the open HUD menu page.
 */
@EventBusSubscriber(modid = "arlighttetris", value = Dist.CLIENT)
public final class TetrisClientInput {
    private static final int GLFW_PRESS = 1;
    /** Main page shortcuts [1]-[4], in the order its footer lists them. */
    private static final List<String> MAIN_PAGE_SECTIONS = List.of("modos", "perfil", "ayuda", "ajustes");
    /** Settings shortcuts [1]-[4]: sounds, animations, effects, tips. */
    private static final List<Runnable> SETTINGS_TOGGLES = List.of(
            TetrisClientPreferences::toggleSounds, TetrisClientPreferences::toggleAnimations,
            TetrisClientPreferences::toggleEffects, TetrisClientPreferences::toggleTips);

    private TetrisClientInput() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientGameState.tickEffects();
        if (Minecraft.getInstance().player == null) return;

        // Clicks are always drained, so a press made while it did nothing never fires later.
        boolean canPlay = ClientGameState.isPlaying() && ClientGameState.match.youAreAlive();
        sendClicks(TetrisKeyBindings.MOVE_LEFT, GameAction.MOVE_LEFT, canPlay);
        sendClicks(TetrisKeyBindings.MOVE_RIGHT, GameAction.MOVE_RIGHT, canPlay);
        sendClicks(TetrisKeyBindings.SOFT_DROP, GameAction.SOFT_DROP, canPlay);
        sendClicks(TetrisKeyBindings.HARD_DROP, GameAction.HARD_DROP, canPlay);
        sendClicks(TetrisKeyBindings.ROTATE_CW, GameAction.ROTATE_CW, canPlay);
        sendClicks(TetrisKeyBindings.ROTATE_CCW, GameAction.ROTATE_CCW, canPlay);
        sendClicks(TetrisKeyBindings.HOLD, GameAction.HOLD, canPlay);
        sendClicks(TetrisKeyBindings.REMATCH, GameAction.REMATCH, ClientGameState.isFinished());

        // The panel only toggles where the overlay can draw it; elsewhere it would lock the
        // player behind nothing.
        boolean overlayVisible = ClientGameState.isInArena() || ClientGameState.isInLobbyOrMatch();
        while (TetrisKeyBindings.OPEN_CONTROLS.consumeClick()) {
            if (overlayVisible) ClientGameState.toggleControls();
        }

        boolean spectating = ClientGameState.isSpectating();
        while (TetrisKeyBindings.SPECTATE_PREVIOUS.consumeClick()) {
            if (spectating) ClientGameState.spectatorPrevious();
        }
        while (TetrisKeyBindings.SPECTATE_NEXT.consumeClick()) {
            if (spectating) ClientGameState.spectatorNext();
        }
        while (TetrisKeyBindings.SPECTATE_OVERVIEW.consumeClick()) {
            if (spectating) ClientGameState.spectatorGeneral();
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!ClientGameState.shouldLockPlayer()) return;
        // The player stays in place while the keys steer the board instead.
        Input input = event.getInput();
        input.forwardImpulse = 0F;
        input.leftImpulse = 0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Only HUD pages take number keys; an open screen (chat, the arcade screen) has its own.
        if (event.getAction() != GLFW_PRESS || !ClientGameState.isArcadeOverlayOpen()) return;
        if (Minecraft.getInstance().screen != null || Minecraft.getInstance().player == null) return;
        int index = event.getKey() - InputConstants.KEY_1;
        if (index < 0 || index > 8) return;
        switch (ClientGameState.arcadeOverlayPage()) {
            case "principal" -> {
                if (index < MAIN_PAGE_SECTIONS.size()) sendMenuAction("abrir", MAIN_PAGE_SECTIONS.get(index));
            }
            // The modes page lists the modes in declaration order: [1] Competitivo ... [5] Caos.
            case "modos" -> {
                if (index < TetrisGameMode.values().length)
                    sendMenuAction("seleccionar_modo", TetrisGameMode.values()[index].id());
            }
            case "ajustes" -> {
                if (index < SETTINGS_TOGGLES.size()) SETTINGS_TOGGLES.get(index).run();
            }
            default -> {
            }
        }
    }

    private static void sendClicks(KeyMapping key, GameAction action, boolean allowed) {
        while (key.consumeClick()) {
            if (allowed) PacketSendCompat.sendToServer(new ServerboundGameActionPacket(action));
        }
    }

    private static void sendMenuAction(String action, String value) {
        PacketSendCompat.sendToServer(new ServerboundArcadeMenuActionPacket(action, value));
    }
}
