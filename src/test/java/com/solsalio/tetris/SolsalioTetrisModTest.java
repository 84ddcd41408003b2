/*
 * Runs the mod's arena, leave, solo-test and elimination flows against a started server, driving
 * commands through a Brigadier dispatcher as the opped player Ana. Each test begins the same way:
 * payloads are registered if no serverbound entry exists yet, the saved arena file is deleted,
 * both command sets are registered, Ana is placed and opped, and the server-started event fires.
 * After each test the stopping event fires and Ana's core session is ended. The helpers join extra
 * players, fire server ticks, hard-drop a session until it tops out and capture what a command
 * prints.
 */
package com.solsalio.tetris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.solsalio.core.api.SolsalioCoreApi;
import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.network.NetworkSetup;
import com.solsalio.tetris.world.TetrisArenaConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The arena, leave and solo-test commands run through the dispatcher against a started server. */
class SolsalioTetrisModTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own dispatcher and
     * server, and commands registered in startServer do not pile up.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final MinecraftServer server = new MinecraftServer();
    private ServerPlayer ana;

    @BeforeEach
    void startServer() throws Exception {
        // The stand-in registry refuses a second registration, and other tests may load the mod.
        if (NetworkRegistry.entries().stream().noneMatch(e -> e.toServer())) {
            // Any serverbound entry in the registry is taken as proof that registration has
            // already run.
            NetworkSetup.register(new RegisterPayloadHandlersEvent());
        }
        // With the file gone, each test starts with no saved arena, which
        // buildWithoutASavedCenterIsRefused relies on.
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("arlighttetris-arena.txt"));
        SolsalioTetrisMod.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        TetrisQuickCommands.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        ana = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Ana"));
        server.getPlayerList().placeNewPlayer(ana);
        server.getPlayerList().op(ana.getGameProfile());
        // Started last, after Ana is online and opped, so startup runs with her already on the
        // player list.
        SolsalioTetrisMod.onServerStarted(new ServerStartedEvent(server));
    }

    @AfterEach
    void stopServer() {
        SolsalioTetrisMod.onServerStopping(new ServerStoppingEvent(server));
        // LOBBY and the core sessions are static, so a session a test leaves open would otherwise
        // carry over into the next test.
        SolsalioCoreApi.endMinigameSession(ana.getUUID());
    }

    @Test
    void setCenterThenBuildSavesTheHallWithTheModeHallFlag() throws Exception {
        ana.teleportTo(server.overworld(), 10.7, 64, -5.2, 0F, 0F);
        run("tetris arena setcenter", 1);
        TetrisArenaConfig.ArenaLocation saved = TetrisArenaConfig.load().orElseThrow();
        // The center is Ana's block floored, one below her feet: 10.7 gives 10, y 64 gives 63, and
        // -5.2 gives -6.
        assertEquals(new BlockPos(10, 63, -6), saved.center());
        assertFalse(saved.modeHall());

        assertTrue(run("tetris arena build", 1).contains("Arena de Tetris construida"));
        assertTrue(TetrisArenaConfig.load().orElseThrow().modeHall());
        // The center block is no longer air once the hall is built.
        assertFalse(server.overworld().getBlockState(new BlockPos(10, 63, -6)).isAir());
    }

    @Test
    void buildWithoutASavedCenterIsRefused() throws Exception {
        // A refused command returns 0, and no arena is saved.
        assertTrue(run("tetris arena build", 0).contains("Usa primero /tetris arena setcenter"));
        assertTrue(TetrisArenaConfig.load().isEmpty());
    }

    @Test
    void anArenaSavedBeforeTheModeHallIsUpgradedWhenTheServerStarts() {
        // Saved with no modeHall argument, and modeHall starts out false, as setCenterThenBuild
        // shows after setcenter.
        TetrisArenaConfig.save(new TetrisArenaConfig.ArenaLocation(Level.OVERWORLD, new BlockPos(0, 64, 0)));
        SolsalioTetrisMod.onServerStarted(new ServerStartedEvent(server));
        assertTrue(TetrisArenaConfig.load().orElseThrow().modeHall());
    }

    @Test
    void leaveFreesTheBoothAndTheCoreSession() throws Exception {
        assertTrue(SolsalioCoreApi.beginMinigameSession(ana.getUUID(), "arlighttetris"));
        // Slot 2 is taken directly, so the leave command has to free a booth it did not fill.
        assertTrue(SolsalioTetrisMod.LOBBY.addPlayerAtSlot(ana.getUUID(), 2));
        assertTrue(run("tetris leave", 1).contains("Saliste del lobby"));
        assertFalse(SolsalioTetrisMod.LOBBY.containsPlayer(ana.getUUID()));
        assertNull(SolsalioCoreApi.openSession(ana.getUUID()));
    }

    @Test
    void soloTestStartsAPracticeMatchThatStopEnds() throws Exception {
        assertTrue(run("tetris test", 1).contains("Prueba individual iniciada"));
        assertTrue(SolsalioTetrisMod.LOBBY.isSoloTestMode());
        assertEquals("arlighttetris", SolsalioCoreApi.openSession(ana.getUUID()));
        run("tetris stop", 1);
        assertEquals(0, SolsalioTetrisMod.LOBBY.getPlayerCount());
        assertNull(SolsalioCoreApi.openSession(ana.getUUID()));
    }

    @Test
    void soloTestIsRefusedWhileSomeoneElseHoldsTheLobby() throws Exception {
        // Bea exists only as an ID with no online player, yet she still holds the lobby.
        UUID bea = UUID.randomUUID();
        assertTrue(SolsalioTetrisMod.LOBBY.addPlayerAtSlot(bea, 0));
        try {
            assertTrue(run("tetris test", 0).contains("la sala está ocupada"));
            assertFalse(SolsalioTetrisMod.LOBBY.isSoloTestMode());
            assertNull(SolsalioCoreApi.openSession(ana.getUUID()));
        } finally {
            // Removed in finally so the shared static lobby is empty for later tests even if an
            // assertion fails.
            SolsalioTetrisMod.LOBBY.forceRemovePlayer(bea);
        }
    }

    @Test
    void anEliminatedPlayerWhoseGraceRanOutOfflineGetsTheirModeBackOnReturn() {
        LobbyManager lobby = SolsalioTetrisMod.LOBBY;
        ServerPlayer bea = join("Bea");
        ServerPlayer cid = join("Cid");
        assertTrue(lobby.addPlayerAtSlot(ana.getUUID(), 0) && lobby.addPlayerAtSlot(bea.getUUID(), 1)
                && lobby.addPlayerAtSlot(cid.getUUID(), 2));
        // Three players in slots 0 to 2, so Cid's top-out eliminates him while the match goes on.
        assertTrue(lobby.forceStartOfficial(ana.getUUID()));
        topOut(lobby.getSession(cid.getUUID()));
        // One tick lets the server act on the top-out and switch Cid to spectator.
        tick(1);
        assertEquals(GameType.SPECTATOR, cid.gameMode.getGameModeForPlayer());
        server.getPlayerList().remove(cid);
        // 600 ticks are 30 seconds at 20 ticks a second.
        tick(600); // the reconnect grace runs out while Cid is offline
        topOut(lobby.getSession(bea.getUUID()));
        // 401 ticks: one to process Bea's top-out, which leaves Ana the winner, then 400 ticks (20
        // s) of results before the reset.
        tick(1 + 20 * 20); // Ana wins; the results stay up for 20 s, then the lobby resets
        assertEquals(LobbyManager.State.WAITING, lobby.getState());
        server.getPlayerList().placeNewPlayer(cid); // back with the mode saved at logout
        tick(1);
        // Cid was a spectator when he left, yet gets survival back after one tick online.
        assertEquals(GameType.SURVIVAL, cid.gameMode.getGameModeForPlayer());
    }

    private ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Each call fires one post-tick event, the same hook a running server uses.
            SolsalioTetrisMod.onServerTick(new ServerTickEvent.Post(server));
        }
    }

    private static void topOut(GameSession session) {
        // At most 100 drops, stopping as soon as the board tops out, so the loop ends even if the
        // session never does.
        for (int i = 0; i < 100 && !session.isTopOut(); i++) {
            session.hardDrop();
        }
    }

    /** Runs a line as Ana, checks its result and returns what she was shown. */
    private String run(String line, int expected) throws CommandSyntaxException {
        PrintStream previous = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Messages shown to Ana are read from standard output, so it is swapped for a UTF-8 buffer
        // with auto-flush while the command runs.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(expected, dispatcher.execute(line, ana.createCommandSourceStack()));
        } finally {
            // Restored in finally so a failed assertion does not leave later output captured.
            System.setOut(previous);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
