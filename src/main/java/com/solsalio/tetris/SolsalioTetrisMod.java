package com.solsalio.tetris;

import com.solsalio.tetris.integration.SolsalioCoreIntegration;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.multiplayer.TetrisModeSelection;
import com.solsalio.tetris.network.NetworkSender;
import com.solsalio.tetris.util.PlayerIdentity;
import com.solsalio.tetris.world.ArenaMatchListener;
import com.solsalio.tetris.world.TetrisArenaBuilder;
import com.solsalio.tetris.world.TetrisArenaConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mod entry point: owns the single lobby, wires it to the world when the server starts, ticks it,
 * and registers the arena and lobby commands. All state is static because packet handlers and
 * commands reach it without an instance.
 */
@Mod("arlighttetris")
public final class SolsalioTetrisMod {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");

    public static final LobbyManager LOBBY = new LobbyManager();

    private static MinecraftServer server;
    private static ArenaMatchListener listener;

    public SolsalioTetrisMod(IEventBus modEventBus) {
        // The handlers are static, so the class itself is registered; payloads and client setup
        // register themselves on the mod bus through @EventBusSubscriber.
        NeoForge.EVENT_BUS.register(SolsalioTetrisMod.class);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        listener = new ArenaMatchListener(server, LOBBY);
        LOBBY.setListener(listener);
        LOBBY.setNameResolver(SolsalioTetrisMod::resolveName);
        upgradeSavedArena();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer current = server;
        if (current == null) return;
        LOBBY.tick();
        if (listener != null) listener.tick();
        NetworkSender.syncLobby(current, LOBBY);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The lobby stops calling into a listener whose server is going away.
        LOBBY.setListener(null);
        server = null;
        listener = null;
    }

    /** Rebuilds the floating panels and rankings; does nothing before the server has started. */
    public static void refreshArenaDisplays() {
        ArenaMatchListener current = listener;
        if (current != null) current.refreshDisplays();
    }

    /**
     * Stores the player's mode choice. Refused for an unknown mode id, and while the player holds a
     * lobby seat, since the seat was taken for the mode chosen before.
     */
    public static boolean selectMode(UUID playerId, String modeId) {
        TetrisGameMode mode = TetrisGameMode.fromId(modeId);
        if (playerId == null || mode == null || LOBBY.containsPlayer(playerId)) return false;
        TetrisModeSelection.set(playerId, mode);
        return true;
    }

    /** Opens the arcade menu page on the player's client, with their current mode highlighted. */
    public static void openArcadeMenu(UUID playerId, String page) {
        MinecraftServer current = server;
        if (current == null || playerId == null) return;
        ServerPlayer player = current.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        NetworkSender.sendOpenArcadeMenu(player, page, TetrisModeSelection.get(playerId).id());
    }

    private static String resolveName(UUID playerId) {
        MinecraftServer current = server;
        ServerPlayer player = current == null ? null : current.getPlayerList().getPlayer(playerId);
        return player == null ? "Jugador" : PlayerIdentity.safeName(player.getGameProfile().getName());
    }

    /** A hall built before the mode hall annex existed gets the annex once, then is saved as upgraded. */
    private static void upgradeSavedArena() {
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty() || arena.get().modeHall()) return;
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        TetrisArenaBuilder.buildModeHall(level, arena.get().center());
        TetrisArenaConfig.save(arena.get().withModeHall(true));
        LOGGER.info("Arena de Tetris actualizada con el lobby de la fase 3.");
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The "tetris" root is shared with TetrisQuickCommands; the dispatcher merges both trees,
        // so the root itself carries no requirement.
        dispatcher.register(Commands.literal("tetris")
                .then(Commands.literal("arena")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("setcenter").executes(SolsalioTetrisMod::setCenter))
                        .then(Commands.literal("build").executes(SolsalioTetrisMod::build)))
                .then(Commands.literal("leave").executes(SolsalioTetrisMod::leave))
                .then(Commands.literal("test")
                        .requires(source -> source.hasPermission(2))
                        .executes(SolsalioTetrisMod::soloTest)));
    }

    private static int setCenter(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // The hall's floor is laid at the centre's height, so the centre is the block under the caller's feet.
        BlockPos center = player.blockPosition().below();
        // Saved without the mode hall flag: the hall does not exist until /tetris arena build.
        TetrisArenaConfig.save(new TetrisArenaConfig.ArenaLocation(player.level().dimension(), center));
        player.sendSystemMessage(Component.literal("Centro de la arena guardado en " + center.getX() + ", "
                + center.getY() + ", " + center.getZ() + ". Usa /tetris arena build para construirla."));
        return 1;
    }

    private static int build(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) {
            player.sendSystemMessage(Component.literal("No hay centro guardado. Usa primero /tetris arena setcenter."));
            return 0;
        }
        ServerLevel level = context.getSource().getServer().getLevel(arena.get().dimension());
        if (level == null) {
            player.sendSystemMessage(Component.literal("La dimensión de la arena no está cargada."));
            return 0;
        }
        // build already includes the mode hall annex, so the saved location is flagged as upgraded.
        TetrisArenaBuilder.build(level, arena.get().center());
        TetrisArenaConfig.save(arena.get().withModeHall(true));
        refreshArenaDisplays();
        player.sendSystemMessage(Component.literal("Arena de Tetris construida y paneles actualizados."));
        return 1;
    }

    private static int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        UUID playerId = player.getUUID();
        if (!LOBBY.containsPlayer(playerId)) {
            player.sendSystemMessage(Component.literal("No estás en ningún lobby de Tetris."));
            return 0;
        }
        // During a match leaving counts as topping out, so placements stay consistent; otherwise
        // the seat is freed and the listener sends the player back.
        if (LOBBY.getState() == LobbyManager.State.IN_PROGRESS) {
            LOBBY.forfeitPlayer(playerId);
            player.sendSystemMessage(Component.literal("Abandonaste la partida. Cuenta como eliminación."));
        } else {
            LOBBY.forceRemovePlayer(playerId);
            player.sendSystemMessage(Component.literal("Saliste del lobby de Tetris."));
        }
        return 1;
    }

    private static int soloTest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        UUID playerId = player.getUUID();
        // The practice match needs a lobby that has not started and holds nobody else; a player
        // already seated alone keeps the booth and the core session taken when joining.
        boolean seated = LOBBY.containsPlayer(playerId);
        LobbyManager.State state = LOBBY.getState();
        boolean beforeMatch = state == LobbyManager.State.WAITING || state == LobbyManager.State.COUNTDOWN;
        if (!beforeMatch || LOBBY.getPlayerCount() > (seated ? 1 : 0)) {
            player.sendSystemMessage(Component.literal("No se puede iniciar la prueba: la sala está ocupada."));
            return 0;
        }
        if (!seated && !SolsalioCoreIntegration.beginSession(playerId)) {
            player.sendSystemMessage(Component.literal("SolsalioCore no pudo reservar tu sesión."));
            return 0;
        }
        // A reservation made just above is released when the lobby refuses, so none is left dangling.
        if (!LOBBY.startSoloTest(playerId)) {
            if (!seated) SolsalioCoreIntegration.endSession(playerId);
            player.sendSystemMessage(Component.literal("No se pudo iniciar la prueba individual."));
            return 0;
        }
        player.sendSystemMessage(Component.literal(
                "Prueba individual iniciada. No se registran estadísticas; usa /tetris stop para terminarla."));
        return 1;
    }
}
