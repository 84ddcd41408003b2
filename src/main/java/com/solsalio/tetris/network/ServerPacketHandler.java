/*
 * Runs two kinds of client-to-server packets on the server thread. A game action is checked first
 * for a rematch vote. Any other action goes ahead only when the player is in the lobby, the game
 * is in progress, the player is still connected, and the player has a session that has not topped
 * out. The action is then applied to that session, followed by attack distribution, an elimination
 * check and a board-state update to the player. A menu action is matched on its string to mode
 * selection, opening a menu, or going back to the general lobby.
 */
package com.solsalio.tetris.network;

import com.solsalio.tetris.SolsalioTetrisMod;
import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.integration.SolsalioCoreIntegration;
import com.solsalio.tetris.multiplayer.LobbyManager;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPacketHandler {
    private ServerPacketHandler() {
    }

    public static void handleGameAction(ServerboundGameActionPacket packet, IPayloadContext context) {
        // enqueueWork defers the body to the main server thread, so lobby and session state are
        // changed there and not on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            LobbyManager lobby = SolsalioTetrisMod.LOBBY;
            UUID playerId = player.getUUID();

            // Rematch is handled before the in-progress checks, so a vote can be cast after the
            // game ends; the tally message is sent only when requestRematch returns true.
            if (packet.action() == GameAction.REMATCH) {
                if (lobby.requestRematch(playerId)) {
                    player.sendSystemMessage(Component.literal(
                            "Voto de revancha registrado ("
                                    + lobby.getRematchVotes() + "/" + lobby.getRematchNeeded() + ")."
                    ));
                }
                return;
            }

            // Each guard drops the packet silently, so a late or stray input from someone outside
            // a running game has no effect.
            if (!lobby.containsPlayer(playerId) || lobby.getState() != LobbyManager.State.IN_PROGRESS) {
                return;
            }
            if (lobby.isPlayerDisconnected(playerId)) {
                return;
            }

            GameSession session = lobby.getSession(playerId);
            if (session == null || session.isTopOut()) {
                return;
            }

            switch (packet.action()) {
                case MOVE_LEFT -> session.move(-1, 0);
                case MOVE_RIGHT -> session.move(1, 0);
                case SOFT_DROP -> session.softDrop();
                case ROTATE_CW -> session.rotate(1);
                case ROTATE_CCW -> session.rotate(-1);
                case HARD_DROP -> session.hardDrop();
                case HOLD -> session.hold();
                default -> {
                }
            }

            // Attacks and eliminations are settled after every input, and only the acting player
            // is sent the new board.
            lobby.distributePendingAttack(playerId);
            lobby.notifyEliminationIfNeeded(playerId);
            NetworkSender.sendBoardState(player, session);
        });
    }

    public static void handleArcadeMenuAction(ServerboundArcadeMenuActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            // Null fields become empty strings because a switch on a null String throws; an empty
            // action falls through to the default branch.
            String action = packet.action() == null ? "" : packet.action();
            String value = packet.value() == null ? "" : packet.value();
            switch (action) {
                case "seleccionar_modo" -> {
                    // On success the "modos" menu is reopened so the player sees the new
                    // selection.
                    if (SolsalioTetrisMod.selectMode(player.getUUID(), value)) {
                        SolsalioTetrisMod.openArcadeMenu(player.getUUID(), "modos");
                    } else {
                        player.sendSystemMessage(Component.literal("No se pudo seleccionar ese modo mientras estás en una partida o cola."));
                    }
                }
                case "abrir" -> SolsalioTetrisMod.openArcadeMenu(player.getUUID(), value);
                case "volver_lobby" -> {
                    if (!SolsalioCoreIntegration.returnToGeneralLobby(player.getUUID())) {
                        player.sendSystemMessage(Component.literal("No se pudo regresar al lobby general. Usa la Baliza de Retorno."));
                    }
                }
                default -> {
                }
            }
        });
    }
}
