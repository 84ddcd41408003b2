/*
 * Connects lobby events to the physical arena on the server. It teleports players into booths,
 * makes them spectators on elimination or match end, and sends them back to a saved location and
 * game mode when they leave or the lobby resets. tick drives the per-tick work in a fixed order:
 * countdowns, reconnection handling, late restores, join-pad detection inside the arena volume,
 * sidebar refresh and clear, pinning participants to booths, and display updates. Per-player maps
 * keyed by UUID hold the shared state. originalGameModes and PlayerReturnPoints record what must
 * be undone, and an entry left for an offline player is applied once they come back online outside
 * the lobby.
 */
package com.solsalio.tetris.world;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.integration.SolsalioCoreIntegration;
import com.solsalio.tetris.integration.XaeroMinimapIntegration;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.multiplayer.TetrisModeSelection;
import com.solsalio.tetris.network.NetworkSender;
import com.solsalio.tetris.stats.TetrisModeStatsStore;
import com.solsalio.tetris.stats.TetrisStatsStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class ArenaMatchListener implements LobbyManager.Listener {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    private static final int JOIN_HOLD_TICKS = 15;             // 0.75 segundos sobre la placa
    private static final int REJOIN_COOLDOWN_TICKS = 60;       // tras salir, 3 segundos antes de poder volver a entrar
    /**
     * Number of consecutive offline ticks a lobby participant keeps their seat; at 20 ticks per
     * second this is 30 seconds.
     */
    private static final int RECONNECT_GRACE_TICKS = 600;

    private final MinecraftServer server;
    private final LobbyManager lobby;
    private final ArenaDisplayManager displays = new ArenaDisplayManager();
    /**
     * Consecutive ticks the player has stood on the same queue target; it is reset to 0 whenever
     * the target key changes.
     */
    private final Map<UUID, Integer> enteredPodTicks = new HashMap<>();
    /**
     * Key of the pad the player stands on, either "mode:" plus the pad key or "central:" plus mode
     * id and slot, so stepping onto a different pad restarts the hold count.
     */
    private final Map<UUID, String> enteredQueueTargets = new HashMap<>();
    /**
     * Remaining ticks before a player may queue again; decrementCooldowns deletes entries that
     * reach zero.
     */
    private final Map<UUID, Integer> rejoinCooldown = new HashMap<>();
    /**
     * Game mode from before the arena changed it. Every write uses putIfAbsent, so a later switch
     * to spectator cannot overwrite the first recorded mode. A key here also keeps reconnectGrace
     * entries alive and makes restoreLatePlayers act.
     */
    private final Map<UUID, GameType> originalGameModes = new HashMap<>();
    /**
     * Ticks left for an offline participant; a missing key means the countdown has not started and
     * reads as the full RECONNECT_GRACE_TICKS.
     */
    private final Map<UUID, Integer> reconnectGrace = new HashMap<>();
    /**
     * Last seen profile name, used for statistics when a participant is offline at match end.
     */
    private final Map<UUID, String> knownNames = new HashMap<>();
    // Players who received the arena sidebar last tick; the clear packet is sent only when someone leaves the arena volume.
    private final Set<UUID> sidebarPlayers = new HashSet<>();
    /**
     * Incremented once per tick and used only for modulus throttles (every 10 and every 20 ticks).
     */
    private int tickCounter;

    public ArenaMatchListener(MinecraftServer server, LobbyManager lobby) {
        this.server = server;
        this.lobby = lobby;
    }

    @Override
    public void onPlayerJoined(UUID playerId, int slotIndex) {
        // If the player is not online nothing here runs, so no booth teleport or return point is
        // recorded.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        knownNames.put(playerId, player.getGameProfile().getName());
        // A player who joins is online, so any leftover grace countdown and disconnected flag are
        // cleared.
        reconnectGrace.remove(playerId);
        lobby.setPlayerDisconnected(playerId, false);
        // A queue pod can sit inside the arena volume. Preserve the return location
        // before teleporting the player into the booth.
        if (PlayerReturnPoints.get(playerId) == null) captureReturnPoint(player);
        // Keeps a mode recorded earlier, for example from an elimination, rather than the current
        // one.
        originalGameModes.putIfAbsent(playerId, player.gameMode.getGameModeForPlayer());
        teleportToSlot(player, slotIndex);
        // Clears the pad hold state so the pad that triggered the join does not keep counting.
        resetQueueEntry(playerId);
        displays.forceRefresh(server, lobby);
    }

    @Override
    public void onMatchStart(List<UUID> orderedPlayers) {
        // Offline participants still get markStarted, but no teleport, mode change or message.
        for (UUID playerId : orderedPlayers) {
            SolsalioCoreIntegration.markStarted(playerId);
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            int slot = lobby.getSlotIndex(playerId);
            if (player != null) {
                knownNames.put(playerId, player.getGameProfile().getName());
                if (PlayerReturnPoints.get(playerId) == null) captureReturnPoint(player);
                originalGameModes.putIfAbsent(playerId, player.gameMode.getGameModeForPlayer());
                // Players left in spectator by a previous round get their stored mode back before
                // being placed in their booth.
                GameType playingMode = originalGameModes.get(playerId);
                if (playingMode != null && player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR)
                    player.setGameMode(playingMode);
                lobby.setPlayerDisconnected(playerId, false);
                reconnectGrace.remove(playerId);
                // A negative slot index means no booth is assigned, so the player is not moved.
                if (slot >= 0) teleportToSlot(player, slot);
                player.sendSystemMessage(Component.literal("¡Nueva partida de "
                        + lobby.getActiveMode().displayName() + "! " + modeStartHint(lobby.getActiveMode())));
            }
        }
        displays.forceRefresh(server, lobby);
    }

    @Override
    public void onPlayerEliminated(UUID playerId, int placement) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) return;
        // Records the mode before switching to spectator so restoreGameMode can undo it later.
        originalGameModes.putIfAbsent(playerId, player.gameMode.getGameModeForPlayer());
        player.setGameMode(GameType.SPECTATOR);
        player.sendSystemMessage(Component.literal(
                "Has quedado eliminado. Ahora estás en modo espectador · Puesto #" + placement));
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) return;
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        // Watch point six blocks above the arena center, facing yaw 180 and pitched 18 degrees
        // down, the same spot teleportToSpectatorPoint uses.
        BlockPos watch = arena.get().center().above(6);
        try {
            player.teleportTo(level, watch.getX() + 0.5, watch.getY(), watch.getZ() + 0.5, 180F, 18F);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "No se pudo mover al jugador eliminado a espectador", t);
        }
    }


    @Override
    public void onMatchEnd(List<UUID> allPlayers, UUID winner) {
        // El Solo Test no registra estadísticas ni premios.
        if (!lobby.isSoloTestMode()) {
            for (UUID playerId : allPlayers) {
                ServerPlayer statsPlayer = server.getPlayerList().getPlayer(playerId);
                // Offline players fall back to their last known name, or "Jugador" if none was
                // seen.
                String playerName = statsPlayer == null
                        ? knownNames.getOrDefault(playerId, "Jugador")
                        : statsPlayer.getGameProfile().getName();
                GameSession session = lobby.getSession(playerId);
                int placement = lobby.getPlacement(playerId);
                // A winner with no recorded placement (zero or negative) counts as first; for
                // example, a winner with placement 0 is recorded as 1.
                if (placement <= 0 && playerId.equals(winner)) placement = 1;
                // A match is ranked only in VERSUS with at least two players and outside the
                // official solo mode.
                boolean rankedVersus = lobby.getActiveMode() == TetrisGameMode.VERSUS
                        && allPlayers.size() >= 2
                        && !lobby.isOfficialSoloMode();
                TetrisStatsStore.recordMatch(playerId, playerName, session,
                        playerId.equals(winner), placement, allPlayers.size(), rankedVersus);
                // Completed means the session finished its mode goal, or it is the VERSUS winner;
                // a null session is never completed.
                boolean completed = session != null && (session.isModeComplete()
                        || (lobby.getActiveMode() == TetrisGameMode.VERSUS && playerId.equals(winner)));
                TetrisModeStatsStore.record(playerId, playerName, session, completed);
            }
            SolsalioCoreIntegration.awardWin(winner);
        }
        // Nobody is returned here; players stay as spectators until onLobbyReset or onPlayerLeft
        // restores their mode and location.
        for (UUID playerId : allPlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) continue;
            // Terminar no devuelve automáticamente: todos se quedan como espectador.
            originalGameModes.putIfAbsent(playerId, player.gameMode.getGameModeForPlayer());
            player.setGameMode(GameType.SPECTATOR);
            teleportToSpectatorPoint(player);
            player.sendSystemMessage(Component.literal(playerId.equals(winner)
                    ? "¡Victoria! Revisa los resultados finales en pantalla."
                    : "Partida terminada. Revisa tu posición y estadísticas finales."));
        }
        displays.forceRefresh(server, lobby);
    }

    @Override
    public void onLobbyReset(List<UUID> previousPlayers) {
        // For offline players, restoreGameMode and returnPlayer do nothing and keep the stored
        // data, so restoreLatePlayers finishes the job when they reconnect.
        for (UUID playerId : previousPlayers) {
            SolsalioCoreIntegration.endSession(playerId);
            restoreGameMode(playerId);
            returnPlayer(playerId);
            reconnectGrace.remove(playerId);
            resetQueueEntry(playerId);
            // The cooldown stops a player who is returned next to a pad from queuing again
            // immediately.
            rejoinCooldown.put(playerId, REJOIN_COOLDOWN_TICKS);
        }
        displays.forceRefresh(server, lobby);
    }

    @Override
    public void onPlayerLeft(UUID playerId) {
        SolsalioCoreIntegration.endSession(playerId);
        restoreGameMode(playerId);
        returnPlayer(playerId);
        rejoinCooldown.put(playerId, REJOIN_COOLDOWN_TICKS);
        resetQueueEntry(playerId);
        displays.forceRefresh(server, lobby);
    }

    public void tick() {
        // The countdowns and reconnection handling run before the arena lookup, so they keep
        // advancing even when no arena is configured.
        tickCounter++;
        decrementCooldowns();
        updateConnectionGrace();
        restoreLatePlayers();
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) return;
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        Set<UUID> currentlyInside = new HashSet<>();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean inArenaWorld = player.serverLevel() == level;
            // The minimap hiding call goes to everyone in the arena dimension every 20 ticks, even
            // outside the arena volume.
            if (inArenaWorld && tickCounter % 20 == 0) XaeroMinimapIntegration.keepHidden(player);
            boolean inside = inArenaWorld && TetrisArena.isInsideArena(
                    arena.get().center(), player.getX(), player.getY(), player.getZ());
            // Leaving the arena volume cancels any pad hold in progress.
            if (!inside) {
                resetQueueEntry(player.getUUID());
                continue;
            }
            currentlyInside.add(player.getUUID());
            // Only players not yet in the lobby are checked against join pads.
            if (!lobby.containsPlayer(player.getUUID())) {
                handlePhysicalQueueEntry(player, arena.get().center());
            }
            // Low-frequency refresh keeps the client overlay current without spamming packets.
            if (tickCounter % 10 == 0) NetworkSender.sendArenaSidebar(player, lobby);
        }

        // Clear the sidebar for players who stepped out of the whole arena.
        for (UUID oldId : new HashSet<>(sidebarPlayers)) {
            // A player in last tick's set but not this tick's gets exactly one clear packet,
            // because the set is replaced right after this loop.
            if (currentlyInside.contains(oldId)) continue;
            ServerPlayer old = server.getPlayerList().getPlayer(oldId);
            if (old != null) NetworkSender.sendClearArenaSidebar(old);
        }
        sidebarPlayers.clear();
        sidebarPlayers.addAll(currentlyInside);

        enforceAssignedSlots();
        displays.tick(server, lobby);
    }

    /**
     * Keeps every online participant who has not topped out pinned to the standing
     * position of their assigned booth while the match is not finished.
     */
    private void enforceAssignedSlots() {
        if (lobby.getState() == LobbyManager.State.FINISHED) return;
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) return;
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        for (UUID id : lobby.getSessions().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            int slot = lobby.getSlotIndex(id);
            GameSession session = lobby.getSession(id);
            // Skips offline players, players without a booth, and topped-out players, who are
            // spectators and free to move.
            if (player == null || slot < 0 || session != null && session.isTopOut()) continue;
            BlockPos target = TetrisArena.standingPos(
                    TetrisArena.podCenter(arena.get().center(), slot));
            double tx = target.getX() + 0.5;
            double ty = target.getY();
            double tz = target.getZ() + 0.5;
            boolean wrongLevel = player.serverLevel() != level;
            // The limit is compared against a squared distance: 0.18 corresponds to about 0.42
            // blocks from the booth's standing point.
            double distance = player.position().distanceToSqr(tx, ty, tz);
            if (wrongLevel || distance > 0.18D) {
                try {
                    player.teleportTo(level, tx, ty, tz, player.getYRot(), player.getXRot());
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "No se pudo fijar al jugador en su puesto", t);
                }
            }
            // Motion, fall distance and sprinting are reset on every tick, even when no teleport
            // was needed, so a pinned player builds no speed or fall damage.
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0F;
            player.setSprinting(false);
        }
    }

    /**
     * Counts how long a non-participant stands on one join pad and seats them once JOIN_HOLD_TICKS
     * consecutive qualifying ticks are reached.
     */
    private void handlePhysicalQueueEntry(ServerPlayer player, BlockPos center) {
        UUID playerId = player.getUUID();
        // During the cooldown, standing on a pad counts nothing.
        if (rejoinCooldown.getOrDefault(playerId, 0) > 0) {
            resetQueueEntry(playerId);
            return;
        }
        TetrisArena.ModeJoinTarget modeTarget = TetrisArena.findEnteredModeJoinPad(
                center, player.getX(), player.getY(), player.getZ());
        int slot;
        TetrisGameMode selectedMode;
        String targetKey;
        // Mode pads are checked before central pods; stepping on one also stores that mode as the
        // player's selection.
        if (modeTarget != null) {
            slot = modeTarget.slotIndex();
            selectedMode = modeTarget.mode();
            TetrisModeSelection.set(playerId, selectedMode);
            targetKey = "mode:" + modeTarget.key();
        } else {
            slot = TetrisArena.findEnteredPod(
                    center, player.getX(), player.getY(), player.getZ());
            if (slot < 0) { resetQueueEntry(playerId); return; }
            // Central pods use the player's stored mode selection.
            selectedMode = TetrisModeSelection.get(playerId);
            targetKey = "central:" + selectedMode.id() + ":" + slot;
        }
        String previousTarget = enteredQueueTargets.put(playerId, targetKey);
        // On the first tick on a pad the previous key differs, so the count restarts at 0 and the
        // merge below makes it 1. On the 15th consecutive tick held reaches 15 and the join
        // proceeds.
        if (!targetKey.equals(previousTarget)) enteredPodTicks.put(playerId, 0);
        if (!lobby.canJoinMode(selectedMode)) {
            // Because resetQueueEntry runs first, the hold count reads as 0, so showActionBar
            // displays these refusals without waiting for its ten-tick cadence.
            resetQueueEntry(playerId);
            showActionBar(player, "La sala actual está en " + lobby.getActiveMode().displayName()
                    + "; espera para entrar a " + selectedMode.displayName());
            return;
        }
        if (!lobby.canAcceptPlayers()) {
            resetQueueEntry(playerId);
            showActionBar(player, lobby.getState() == LobbyManager.State.IN_PROGRESS
                    ? "La partida está en curso" : "La sala no acepta más jugadores");
            return;
        }
        if (!lobby.isSlotFree(slot)) {
            resetQueueEntry(playerId);
            showActionBar(player, "El puesto " + (slot + 1) + " está ocupado");
            return;
        }
        int held = enteredPodTicks.merge(playerId, 1, Integer::sum);
        if (held < JOIN_HOLD_TICKS) {
            // At held 1 the message always shows; at held 8 showActionBar shows it only if that
            // tick is a multiple of 10.
            if (held == 1 || held == 8) showActionBar(player,
                    selectedMode.displayName() + " · Puesto " + (slot + 1)
                            + " · Mantente sobre la placa…");
            return;
        }
        // The hold state is cleared before the session attempt, so a failed attempt starts
        // counting from zero after the cooldown.
        resetQueueEntry(playerId);
        if (!SolsalioCoreIntegration.beginSession(playerId)) {
            showActionBar(player, "SolsalioCore no pudo reservar tu sesión");
            rejoinCooldown.put(playerId, REJOIN_COOLDOWN_TICKS);
            return;
        }
        // The SolsalioCore session reserved just above is released if the lobby refuses the slot,
        // so no reservation is left without a lobby seat.
        if (!lobby.addPlayerAtSlot(playerId, slot)) {
            SolsalioCoreIntegration.endSession(playerId);
            showActionBar(player, "El puesto dejó de estar disponible");
            rejoinCooldown.put(playerId, REJOIN_COOLDOWN_TICKS);
            return;
        }
        player.sendSystemMessage(Component.literal("Entraste a "
                + selectedMode.displayName() + " en la cabina " + (slot + 1) + "."));
    }

    private void resetQueueEntry(UUID playerId) {
        enteredPodTicks.remove(playerId);
        enteredQueueTargets.remove(playerId);
    }

    private void updateConnectionGrace() {
        // Iterates a copy, so the loop is unaffected if forfeitPlayer or forceRemovePlayer changes
        // the lobby's sessions.
        Set<UUID> activeIds = new HashSet<>(lobby.getSessions().keySet());
        // Grace entries are dropped for players who are no longer participants and have no stored
        // mode left to restore.
        reconnectGrace.keySet().removeIf(id -> !activeIds.contains(id)
                && !originalGameModes.containsKey(id));
        for (UUID playerId : activeIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                knownNames.put(playerId, player.getGameProfile().getName());
                Integer temporarilyLost = reconnectGrace.remove(playerId);
                // An online player with no grace entry and no disconnected flag never went away,
                // so nothing needs to happen.
                if (temporarilyLost == null && !lobby.isPlayerDisconnected(playerId)) continue;
                lobby.setPlayerDisconnected(playerId, false);
                handleReconnectedPlayer(player);
                continue;
            }
            // On the first offline tick the count starts at 600 and is stored as 599; the seat is
            // lost on the 600th consecutive offline tick, when the decrement reaches 0.
            int remaining = reconnectGrace.getOrDefault(playerId, RECONNECT_GRACE_TICKS);
            if (!lobby.isPlayerDisconnected(playerId)) {
                lobby.setPlayerDisconnected(playerId, true);
            }
            if (--remaining > 0) reconnectGrace.put(playerId, remaining);
            else {
                reconnectGrace.remove(playerId);
                // During a match, the player forfeits so placements stay consistent. Outside a
                // match, the player is just removed. In both cases the return point and stored
                // mode are kept, so restoreLatePlayers acts on them when the player comes back.
                if (lobby.getState() == LobbyManager.State.IN_PROGRESS) lobby.forfeitPlayer(playerId);
                else lobby.forceRemovePlayer(playerId);
                SolsalioCoreIntegration.endSession(playerId);
            }
        }
    }

    /**
     * Puts a returning participant back where the lobby state says they belong and resends their
     * board.
     */
    private void handleReconnectedPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        originalGameModes.putIfAbsent(playerId, player.gameMode.getGameModeForPlayer());
        int slot = lobby.getSlotIndex(playerId);
        GameSession session = lobby.getSession(playerId);
        // If the match already finished, the player is restored and returned right away instead of
        // being left as a spectator.
        if (lobby.getState() == LobbyManager.State.FINISHED) {
            restoreGameMode(playerId);
            returnPlayer(playerId);
            player.sendSystemMessage(Component.literal(
                    "Te reconectaste después de terminar la partida."));
            return;
        }
        // Topped-out players go back to spectating; active players return to their booth.
        if (session != null && session.isTopOut()) {
            player.setGameMode(GameType.SPECTATOR);
            teleportToSpectatorPoint(player);
        } else if (slot >= 0) {
            teleportToSlot(player, slot);
        }
        player.sendSystemMessage(Component.literal(
                "Reconexión correcta. Tu partida continuó desde el mismo estado."));
        // Resending the board lets the client redraw the session that kept running while the
        // player was away.
        if (session != null) NetworkSender.sendBoardState(player, session);
    }

    /**
     * Moves the player to the watch point six blocks above the arena center; failures are logged
     * and the player stays where they are.
     */
    private void teleportToSpectatorPoint(ServerPlayer player) {
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) return;
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        BlockPos watch = arena.get().center().above(6);
        try {
            player.teleportTo(level, watch.getX() + 0.5, watch.getY(), watch.getZ() + 0.5, 180F, 18F);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING,
                    "No se pudo restaurar el punto de espectador", t);
        }
    }

    private void restoreLatePlayers() {
        // Iterates a copy because restoreGameMode removes entries from originalGameModes.
        for (UUID playerId : new HashSet<>(originalGameModes.keySet())) {
            // Lobby members are skipped; only players who left the lobby, often while offline, are
            // restored here.
            if (lobby.containsPlayer(playerId)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) continue;
            restoreGameMode(playerId);
            returnPlayer(playerId);
        }
    }

    private void decrementCooldowns() {
        // Clamps at zero and then removes finished entries, so a cooldown of 60 lasts 60 ticks.
        rejoinCooldown.replaceAll((id, ticks) -> Math.max(0, ticks - 1));
        rejoinCooldown.entrySet().removeIf(entry -> entry.getValue() <= 0);
    }

    /**
     * Sends text to the action bar; the boolean true selects the overlay instead of chat.
     */
    private void showActionBar(ServerPlayer player, String text) {
        // Show immediately when entering a booth, then avoid spamming the client.
        if (tickCounter % 10 == 0 || enteredPodTicks.getOrDefault(player.getUUID(), 0) <= 1)
            player.displayClientMessage(Component.literal(text), true);
    }

    private void captureReturnPoint(ServerPlayer player) {
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        // A player already inside the arena volume would otherwise be returned to a booth or pad,
        // so the arena spawn point facing yaw 180 is stored instead.
        if (arena.isPresent() && player.level().dimension().equals(arena.get().dimension())
                && TetrisArena.isInsideArena(arena.get().center(),
                        player.getX(), player.getY(), player.getZ())) {
            BlockPos spawn = TetrisArena.spawnPoint(arena.get().center());
            PlayerReturnPoints.capture(player.getUUID(),
                    new PlayerReturnPoints.ReturnPoint(arena.get().dimension(),
                            spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 180F, 0F));
        } else {
            // Outside the arena, the player's current position is stored as the return point.
            PlayerReturnPoints.capture(player);
        }
    }

    /**
     * Places the player at the booth's standing point, block-centered, facing the arena center
     * with pitch 0.
     */
    private void teleportToSlot(ServerPlayer player, int slotIndex) {
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) {
            LOGGER.warning("No hay arena configurada. Usa /tetris arena setcenter y /tetris arena build.");
            return;
        }
        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) return;
        BlockPos podCenter = TetrisArena.podCenter(arena.get().center(), slotIndex);
        BlockPos standing = TetrisArena.standingPos(podCenter);
        try {
            player.teleportTo(level, standing.getX() + 0.5, standing.getY(), standing.getZ() + 0.5,
                    TetrisArena.podYawFacingCenter(slotIndex), 0F);
            player.setDeltaMovement(Vec3.ZERO);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "No se pudo teletransportar al jugador a su puesto", t);
        }
    }

    /**
     * Applies the stored mode once: the entry is removed before use, so a second call does
     * nothing.
     */
    private void restoreGameMode(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // An offline player's stored mode is kept for restoreLatePlayers to apply on their return.
        if (player == null) return;
        GameType previous = originalGameModes.remove(playerId);
        if (previous == null) return;
        try {
            player.setGameMode(previous);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING,
                    "No se pudo restaurar el modo de juego del espectador", t);
        }
    }

    /**
     * The return point is cleared even when its dimension is missing or the teleport fails, so it
     * is used at most once; offline players keep theirs.
     */
    private void returnPlayer(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        PlayerReturnPoints.ReturnPoint point = PlayerReturnPoints.get(playerId);
        if (player == null || point == null) return;
        ServerLevel level = server.getLevel(point.dimension());
        if (level != null) {
            try {
                player.teleportTo(level, point.x(), point.y(), point.z(),
                        point.yaw(), point.pitch());
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING,
                        "No se pudo devolver al jugador a su posición original", t);
            }
        }
        PlayerReturnPoints.clear(playerId);
    }

    private String modeStartHint(TetrisGameMode mode) {
        // A switch expression over the enum must cover every constant, so adding a game mode
        // without a hint here fails to compile.
        return switch (mode) {
            case VERSUS -> "El último jugador con vida gana.";
            case SPRINT -> "Completa 40 líneas lo más rápido posible.";
            case ULTRA -> "Consigue la mayor puntuación antes de 2:00.";
            case MARATHON -> "Sobrevive y alcanza el mayor nivel posible.";
            case CHAOS -> "Los modificadores cambiarán cada 20 segundos.";
        };
    }

    /**
     * Public hook to redraw the arena displays outside the tick cadence.
     */
    public void refreshDisplays() {
        displays.forceRefresh(server, lobby);
    }
}
