/*
 * Sends a board update from the server to the local client, all in one process, and checks that
 * incoming garbage reaches the client's HUD state and plays a warning sound. Payload handlers are
 * registered and ClientSetup is loaded before anything is sent. The same player is then made both
 * the server's local player and the client's player. Two board states are sent: the first sets a
 * baseline, and the second follows three garbage lines from Bea. The sound is checked by capturing
 * standard output during that second send only.
 */
package com.solsalio.tetris.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.solsalio.tetris.client.ClientGameState;
import com.solsalio.tetris.client.TetrisClientPreferences;
import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.TetrisGameMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ClientDeliveryTest {

    @Test
    void incomingGarbageReachesTheHudAndSoundsTheWarning() throws Exception {
        NetworkSetup.register(new RegisterPayloadHandlersEvent());
        Class.forName("com.solsalio.tetris.client.ClientSetup"); // installs the client bridge
        // toggleSounds flips the setting, so it is called only when sounds are off; an
        // unconditional call would switch them off whenever they were already on.
        if (!TetrisClientPreferences.sounds()) {
            TetrisClientPreferences.toggleSounds();
        }
        UUID id = UUID.randomUUID();
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, "Ana"));
        PrintStream previousOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Giving the network registry's local player and the client's player the same id ties the
        // server side and the client side together in this process.
        NetworkRegistry.setLocalPlayer(player);
        Minecraft.getInstance().player = new LocalPlayer(id, "Ana");
        GameSession session = new GameSession(3L, TetrisGameMode.VERSUS);
        NetworkSender.sendBoardState(player, session); // the first board only sets the baseline

        session.receiveGarbage(3, "Bea");
        try {
            // Output is captured only around the second send, so any line printed for the baseline
            // board cannot satisfy the sound assertion.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            NetworkSender.sendBoardState(player, session);
        } finally {
            // Restoring the original stream in finally keeps later tests' output visible even if
            // the send throws.
            System.setOut(previousOut);
        }

        assertEquals(3, ClientGameState.board.pendingGarbage());
        assertEquals("Bea", ClientGameState.attackerName);
        assertEquals(3, ClientGameState.attackLines);
        // The second argument is the failure message, so a failing run shows everything that was
        // printed.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("[sound] minecraft:block.note_block.bass"),
                printed.toString(StandardCharsets.UTF_8));
    }
}
