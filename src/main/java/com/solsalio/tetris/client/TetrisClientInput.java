package com.solsalio.tetris.client;

import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.network.GameAction;
import com.solsalio.tetris.network.ServerboundArcadeMenuActionPacket;
import com.solsalio.tetris.network.ServerboundGameActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;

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
    /** The arrow keys play the board too, as the controls panel lists them. */
    private static final Map<Integer, GameAction> ARROW_ACTIONS = Map.of(
            InputConstants.KEY_LEFT, GameAction.MOVE_LEFT, InputConstants.KEY_RIGHT, GameAction.MOVE_RIGHT,
            InputConstants.KEY_DOWN, GameAction.SOFT_DROP, InputConstants.KEY_UP, GameAction.ROTATE_CW);
    /** Set when a number key selects a mode on the HUD modes page, so the server's answer keeps the page open. */
    private static volatile boolean modeSelectionSent;

    private TetrisClientInput() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientGameState.tickEffects();
        if (Minecraft.getInstance().player == null) return;

        // Clicks are always drained, so a press made while it did nothing never fires later.
        boolean canPlay = canPlay();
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
        // An open screen (chat, the arcade screen) has its own keys.
        if (event.getAction() != GLFW_PRESS || Minecraft.getInstance().screen != null || Minecraft.getInstance().player == null) return;
        GameAction arrow = ARROW_ACTIONS.get(event.getKey());
        if (arrow != null && canPlay()) PacketSendCompat.sendToServer(new ServerboundGameActionPacket(arrow));
        // Only HUD pages take number keys.
        if (!ClientGameState.isArcadeOverlayOpen()) return;
        int index = event.getKey() - InputConstants.KEY_1;
        if (index < 0 || index > 8) return;
        switch (ClientGameState.arcadeOverlayPage()) {
            case "principal" -> {
                if (index < MAIN_PAGE_SECTIONS.size()) sendMenuAction("abrir", MAIN_PAGE_SECTIONS.get(index));
            }
            // The modes page lists the modes in declaration order: [1] Competitivo ... [5] Caos.
            case "modos" -> {
                if (index < TetrisGameMode.values().length) {
                    modeSelectionSent = true;
                    sendMenuAction("seleccionar_modo", TetrisGameMode.values()[index].id());
                }
            }
            case "ajustes" -> {
                if (index < SETTINGS_TOGGLES.size()) SETTINGS_TOGGLES.get(index).run();
            }
            default -> {
            }
        }
    }

    /** True once, for the next menu packet after a mode selection sent from the HUD modes page. */
    public static boolean takeModeSelectionSent() {
        boolean sent = modeSelectionSent;
        modeSelectionSent = false;
        return sent;
    }

    private static boolean canPlay() {
        return ClientGameState.isPlaying() && ClientGameState.match.youAreAlive();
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
