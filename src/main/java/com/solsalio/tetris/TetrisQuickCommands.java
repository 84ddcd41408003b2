/*
 * Registers a /tetris command with three subcommands: force-start an official lobby match, stop a
 * solo test, and rebuild the arena displays. Each subcommand requires permission level 2.
 * Registration happens when NeoForge posts RegisterCommandsEvent to this annotated class. Each
 * handler resolves the calling player and calls the shared lobby in SolsalioTetrisMod.LOBBY, or
 * the mod's display refresh. It then tells the player the outcome in chat. Handlers return 1 when
 * the action took effect and 0 otherwise, which is the value Brigadier reports as the command
 * result.
 */
package com.solsalio.tetris;

import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.network.NetworkSender;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "arlighttetris")
public final class TetrisQuickCommands {
    private TetrisQuickCommands() {
    }

    /**
     * The permission check sits on each subcommand rather than on the root literal. A subcommand
     * added to this tree therefore needs its own requires call to stay operator-only.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("tetris")
                .then(Commands.literal("start")
                        .requires(source -> source.hasPermission(2))
                        .executes(TetrisQuickCommands::start))
                .then(Commands.literal("stop")
                        .requires(source -> source.hasPermission(2))
                        .executes(TetrisQuickCommands::stop))
                .then(Commands.literal("refreshpanels")
                        .requires(source -> source.hasPermission(2))
                        .executes(TetrisQuickCommands::refreshPanels)));
    }

    /**
     * The guards run in a fixed order: the lobby must still be WAITING or COUNTDOWN, the caller
     * must already be in the lobby, and forceStartOfficial must accept. Each failing guard sends
     * its own reason and returns 0. The state check comes first, so a player in a running or
     * finishing match gets that reason rather than a membership message.
     */
    private static int start(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the source is not a player, such
        // as the server console, so these handlers only serve in-game players.
        ServerPlayer player = context.getSource().getPlayerOrException();
        LobbyManager lobby = SolsalioTetrisMod.LOBBY;
        if (lobby.getState() != LobbyManager.State.WAITING && lobby.getState() != LobbyManager.State.COUNTDOWN) {
            player.sendSystemMessage(Component.literal("No se puede iniciar: ya hay una partida activa o finalizando."));
            return 0;
        }
        if (!lobby.containsPlayer(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Primero entra a una cabina del lobby y después usa /tetris start."));
            return 0;
        }
        if (!lobby.forceStartOfficial(player.getUUID())) {
            player.sendSystemMessage(Component.literal("No se pudo forzar el inicio oficial de la partida."));
            return 0;
        }
        // isOfficialSoloMode is read after the start succeeded, and it picks between the
        // single-player confirmation and the multiplayer one.
        player.sendSystemMessage(Component.literal(lobby.isOfficialSoloMode()
                ? "Partida oficial individual iniciada. Al terminar se registrará como partida y victoria real."
                : "Partida oficial iniciada con los jugadores del lobby."));
        return 1;
    }

    /**
     * The clear-state packet goes to the caller whether or not a solo test was actually stopped.
     * Only the chat message and the return value depend on the stopSoloTest result.
     */
    private static int stop(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean stopped = SolsalioTetrisMod.LOBBY.stopSoloTest(player.getUUID());
        NetworkSender.sendClearState(player);
        player.sendSystemMessage(Component.literal(stopped ? "Prueba individual detenida y sesión restaurada." : "No tienes una prueba individual activa."));
        return stopped ? 1 : 0;
    }

    /**
     * refreshArenaDisplays gives no result here, so this handler reports success and returns 1
     * unconditionally.
     */
    private static int refreshPanels(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        SolsalioTetrisMod.refreshArenaDisplays();
        player.sendSystemMessage(Component.literal("Paneles del Tetris recreados y rankings actualizados."));
        return 1;
    }
}
