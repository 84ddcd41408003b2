/*
 * Tests the client's Tetris key, movement and arcade-screen handlers against a live server player.
 * A ServerPlayer and a client LocalPlayer share one UUID, so client input reaches that player's
 * session in the static SolsalioTetrisMod.LOBBY, and lobby data sent back lands in
 * ClientGameState. Setup registers payload handlers at most once, installs the client bridge,
 * places the player and starts the mod's server hooks last. Teardown resets each piece of shared
 * state and restores the previous local and client players, so the tests don't depend on their
 * order.
 */
package com.solsalio.tetris.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.solsalio.tetris.SolsalioTetrisMod;
import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.multiplayer.TetrisModeSelection;
import com.solsalio.tetris.network.ClientboundBoardStatePacket;
import com.solsalio.tetris.network.NetworkSender;
import com.solsalio.tetris.network.NetworkSetup;

import java.awt.image.BufferedImage;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The local client's keys, with the client and server joined through the stand-in network. */
class TetrisClientInputTest {
    /**
     * One id names both sides, the server profile and the LocalPlayer, which is what ties client
     * input to this player's lobby session.
     */
    private final UUID id = UUID.randomUUID();
    /**
     * Whatever player was installed before this test, kept so disconnect can put it back.
     */
    private ServerPlayer previousLocal;
    private LocalPlayer previousClient;

    @BeforeEach
    void connectLocalClient() throws Exception {
        // The stand-in registry refuses a second registration, and other tests may load the mod.
        if (NetworkRegistry.entries().stream().noneMatch(e -> e.id().equals(ClientboundBoardStatePacket.TYPE.id()))) {
            NetworkSetup.register(new RegisterPayloadHandlersEvent());
        }
        // Class.forName runs the class's static initialiser at most once per JVM, so calling it
        // before every test is harmless.
        Class.forName("com.solsalio.tetris.client.ClientSetup"); // installs the client bridge
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, "Ana"));
        server.getPlayerList().placeNewPlayer(player);
        previousLocal = NetworkRegistry.getLocalPlayer();
        previousClient = Minecraft.getInstance().player;
        NetworkRegistry.setLocalPlayer(player);
        Minecraft.getInstance().player = new LocalPlayer(id, "Ana");
        // Cleared before the server starts, so a playing flag or open overlay left by another test
        // can't satisfy this test's assertions.
        ClientGameState.clear();
        SolsalioTetrisMod.onServerStarted(new ServerStartedEvent(server));
    }

    @AfterEach
    void disconnect() {
        // The lobby is a static shared by every test, so the solo test and this id's mode choice
        // are ended here along with the server.
        SolsalioTetrisMod.onServerStopping(new ServerStoppingEvent(null));
        SolsalioTetrisMod.LOBBY.stopSoloTest(id);
        TetrisModeSelection.clear(id);
        ClientGameState.clear();
        Minecraft.getInstance().screen = null;
        NetworkRegistry.setLocalPlayer(previousLocal);
        Minecraft.getInstance().player = previousClient;
    }

    @Test
    void aKeyClickMovesThePieceOnTheServer() {
        LobbyManager lobby = SolsalioTetrisMod.LOBBY;
        assertTrue(lobby.startSoloTest(id));
        // The client only learns of the game through this sync, so isPlaying confirms the lobby
        // state reached ClientGameState.
        NetworkSender.syncLobby(NetworkRegistry.getLocalPlayer().server, lobby);
        assertTrue(ClientGameState.isPlaying());
        GameSession session = lobby.getSession(id);
        int x = session.getCurrentX();

        // A click queues a press on the key, and onClientTick consumes it, so the move reaches the
        // server session one column to the left.
        KeyMapping.click(TetrisKeyBindings.MOVE_LEFT.getKey());
        TetrisClientInput.onClientTick(new ClientTickEvent.Post());
        assertEquals(x - 1, session.getCurrentX());
        // Action 1 is a GLFW press; handled straight from the key event with no tick, the right
        // arrow brings the piece back to its starting column.
        TetrisClientInput.onKey(new InputEvent.Key(InputConstants.KEY_RIGHT, 0, 1, 0));
        assertEquals(x, session.getCurrentX());
    }

    @Test
    void movementIsZeroedOnlyWhileThePlayerIsLocked() {
        assertEquals(1F, move().forwardImpulse);
        // With controlsOpen set the player counts as locked, so the handler zeroes both the
        // impulse and the forward flag; with it false the impulse of 1 passes through.
        ClientGameState.controlsOpen = true;
        Input locked = move();
        assertEquals(0F, locked.forwardImpulse);
        assertEquals(false, locked.up);
    }

    @Test
    void aNumberKeyOnTheModesPageSelectsThatModeOnTheServer() {
        NetworkSender.sendArenaSidebar(NetworkRegistry.getLocalPlayer(), SolsalioTetrisMod.LOBBY);
        // Opens the modes page with versus as the current mode; key 2 maps to SPRINT, and the
        // server records that choice for this id.
        ClientGameState.openArcadeOverlay("modos", "versus");
        TetrisClientInput.onKey(new InputEvent.Key(InputConstants.KEY_2, 0, 1, 0));
        assertEquals(TetrisGameMode.SPRINT, TetrisModeSelection.get(id));
        // Choosing the mode already selected: the answer leaves the page open.
        TetrisClientInput.onKey(new InputEvent.Key(InputConstants.KEY_2, 0, 1, 0));
        assertTrue(ClientGameState.isArcadeOverlayOpen());
        assertEquals("sprint", ClientGameState.arcadeSelectedMode());
    }

    @Test
    void theArcadeScreenDrawsItsMenuOverTheMenuBackground() {
        SolsalioTetrisMod.openArcadeMenu(id, "principal");
        Screen screen = Minecraft.getInstance().screen;
        assertTrue(screen instanceof TetrisArcadeScreen);
        // The image matches the screen size set when the menu opened, and the mouse at -1,-1 lies
        // off the screen.
        BufferedImage image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB);
        screen.render(new GuiGraphics(image, 1), -1, -1, 0F);
        // A corner of the opaque header band, at a 960x540 GUI.
        assertEquals(0xFF100A1B, image.getRGB(140, 60));
    }

    /**
     * Runs an input that would walk forward through the movement handler and returns that same
     * object, so callers read what the handler left in it.
     */
    private static Input move() {
        Input input = new Input();
        input.forwardImpulse = 1F;
        input.up = true;
        TetrisClientInput.onMovementInput(new MovementInputUpdateEvent(input));
        return input;
    }
}
