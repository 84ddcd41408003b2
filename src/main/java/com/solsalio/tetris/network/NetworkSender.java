package com.solsalio.tetris.network;

import com.solsalio.tetris.game.Board;
import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.multiplayer.TetrisModeSelection;
import com.solsalio.tetris.stats.TetrisModeStatsStore;
import com.solsalio.tetris.stats.TetrisPlayerStats;
import com.solsalio.tetris.stats.TetrisStatsStore;
import com.solsalio.tetris.util.PlayerIdentity;
import com.solsalio.tetris.world.TetrisArenaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Builds the clientbound payloads from server state and sends them. Everything here runs on the
 * server thread, so the sync bookkeeping needs no locking.
 */
public final class NetworkSender {
    /**
     * Every leaderboard on the client shows its first three entries.
     */
    private static final int TOP_LIMIT = 3;
    /**
     * Opponents and spectator boards go out every 5 ticks (4 times a second). A player's own
     * board goes out every tick while the match runs, and at this pace otherwise.
     */
    private static final int SUMMARY_INTERVAL_TICKS = 5;

    /**
     * Lobby members who got a match state, so the ones who leave get the clear state once.
     */
    private static final Set<UUID> SYNCED = new HashSet<>();
    /**
     * Last name seen online for each lobby member, so a disconnected member keeps their name on
     * the other players' HUD.
     */
    private static final Map<UUID, String> KNOWN_NAMES = new HashMap<>();
    private static int syncTicks;

    private NetworkSender() {
    }

    public static void sendBoardState(ServerPlayer player, GameSession session) {
        if (player == null || session == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, boardState(session));
    }

    /**
     * Match state -1: the client drops its board, match, opponents and spectator views.
     */
    public static void sendClearState(ServerPlayer player) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, ClientboundMatchStatePacket.clear());
        }
    }

    public static void sendArenaSidebar(ServerPlayer player, LobbyManager lobby) {
        if (player == null || lobby == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                arenaSidebar(player.getUUID(), player.getGameProfile().getName(), lobby));
    }

    /**
     * inArena false: the client removes the sidebar.
     */
    public static void sendClearArenaSidebar(ServerPlayer player) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, ClientboundArenaSidebarPacket.clear());
        }
    }

    /**
     * Null page or mode fall back to the main page and VERSUS; the client normalizes anything else.
     */
    public static void sendOpenArcadeMenu(ServerPlayer player, String page, String selectedModeId) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new ClientboundOpenArcadeMenuPacket(
                page == null ? "principal" : page,
                selectedModeId == null ? TetrisGameMode.VERSUS.id() : selectedModeId));
    }

    /**
     * Called every server tick. Online lobby members get their match state every tick, their own
     * board (when they have a session) every tick while playing, and everyone's summaries and
     * boards every SUMMARY_INTERVAL_TICKS. Players synced before who are no longer members get the
     * clear state once.
     */
    public static void syncLobby(MinecraftServer server, LobbyManager lobby) {
        if (server == null || lobby == null) {
            return;
        }
        syncTicks++;
        boolean summaryTick = syncTicks % SUMMARY_INTERVAL_TICKS == 0;
        List<UUID> members = lobby.getPlayers();
        for (UUID id : members) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                KNOWN_NAMES.put(id, PlayerIdentity.safeName(player.getGameProfile().getName()));
            }
        }

        Map<UUID, GameSession> sessions = lobby.getSessions();
        boolean playing = lobby.getState() == LobbyManager.State.IN_PROGRESS;
        // Built once per summary tick and shared by every member: each one finds their own slot
        // in the list too, as the waiting screen's booth cards and the "RESTANTES" count expect.
        ClientboundOpponentsStatePacket opponents = summaryTick ? opponentsState(lobby, sessions) : null;
        ClientboundSpectatorStatePacket spectators = summaryTick ? spectatorState(lobby, sessions) : null;

        for (UUID id : members) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Offline members are skipped until they are back online.
            if (player == null) {
                continue;
            }
            SYNCED.add(id);
            PacketDistributor.sendToPlayer(player, matchState(lobby, id));
            GameSession session = sessions.get(id);
            if (session != null && (playing || summaryTick)) {
                sendBoardState(player, session);
            }
            if (summaryTick) {
                PacketDistributor.sendToPlayer(player, opponents, spectators);
            }
        }

        Set<UUID> current = new HashSet<>(members);
        for (UUID id : new ArrayList<>(SYNCED)) {
            if (!current.contains(id)) {
                SYNCED.remove(id);
                KNOWN_NAMES.remove(id);
                sendClearState(server.getPlayerList().getPlayer(id));
            }
        }
    }

    private static ClientboundBoardStatePacket boardState(GameSession s) {
        return new ClientboundBoardStatePacket(
                s.getGridBytes(), s.getCurrentType(), s.getCurrentX(), s.getCurrentY(),
                s.getCurrentRotation(), s.getGhostY(), s.getHoldType(), s.getNextQueue(),
                s.getScore(), s.getLinesCleared(), s.getLevel(), s.getElapsedSeconds(),
                s.getCombo(), s.getMaxCombo(), s.isBackToBack(), s.getTotalAttackSent(),
                s.getPpsHundredths(), s.getApmHundredths(), s.getPendingGarbage(), s.getReadyGarbage(),
                s.getLastClearType(), s.getLastAttackSent(), s.getLastGarbageCanceled(),
                s.getLastGarbageApplied(), s.getLastBackToBackBonus() > 0, s.isLastPerfectClear(),
                s.getEventSequence(), s.getIncomingAttackSequence(), s.getIncomingAttackLines(),
                s.getLastAttackerName(), s.getChaosEffectId(), s.getChaosEventSequence(),
                s.getLevelUpLevel(), s.getGravityIntervalTicks(), s.getGravityRowsPerStep(),
                s.getSecondsUntilSpeedUp());
    }

    /**
     * The sidebar names the lobby's active mode while anyone is in it (only that mode can join),
     * and the player's own selection while it is empty. The countdown is -1 outside COUNTDOWN, so
     * the HUD hides its "Inicio" row.
     */
    static ClientboundArenaSidebarPacket arenaSidebar(UUID playerId, String rawName, LobbyManager lobby) {
        String name = PlayerIdentity.safeName(rawName);
        TetrisPlayerStats stats = TetrisStatsStore.get(playerId, name);
        TetrisGameMode mode = lobby.getPlayerCount() > 0 ? lobby.getActiveMode() : TetrisModeSelection.get(playerId);
        LobbyManager.State state = lobby.getState();
        TetrisArenaConfig.ArenaLocation arena = TetrisArenaConfig.load().orElse(null);
        return new ClientboundArenaSidebarPacket(
                true, name, mode.displayName(), state.ordinal(), lobby.getPlayerCount(), mode.maxPlayers(),
                state == LobbyManager.State.COUNTDOWN ? lobby.getCountdownSecondsRemaining() : -1,
                lobby.getSlotIndex(playerId),
                arena == null ? 0 : arena.center().getX(),
                arena == null ? 0 : arena.center().getY(),
                arena == null ? 0 : arena.center().getZ(),
                arena != null && arena.modeHall(),
                stats.games(), stats.wins(), stats.bestScore(), stats.bestLines(), stats.bestLevel(),
                stats.bestTimeSeconds(), stats.topThree(), stats.bestCombo(), stats.bestPpsHundredths(),
                stats.bestApmHundredths(), stats.rating(), stats.bestRating(), stats.rankName(),
                top(TetrisStatsStore.topScorePlayers(TOP_LIMIT)),
                top(TetrisStatsStore.topLinePlayers(TOP_LIMIT)),
                top(TetrisStatsStore.topWinPlayers(TOP_LIMIT)),
                modeTop(TetrisGameMode.VERSUS), modeTop(TetrisGameMode.SPRINT), modeTop(TetrisGameMode.ULTRA),
                modeTop(TetrisGameMode.MARATHON), modeTop(TetrisGameMode.CHAOS));
    }

    private static ClientboundMatchStatePacket matchState(LobbyManager lobby, UUID id) {
        TetrisGameMode mode = lobby.getActiveMode();
        UUID winner = lobby.getWinner();
        return new ClientboundMatchStatePacket(
                lobby.getState().ordinal(), lobby.getPlayerCount(), mode.minPlayers(), mode.maxPlayers(),
                lobby.getCountdownSecondsRemaining(), lobby.getSlotIndex(id), lobby.isAlive(id),
                id.equals(winner), lobby.getPlacement(id), lobby.getAliveCount(), winner == null ? "" : nameOf(winner),
                lobby.getRematchVotes(), lobby.getRematchNeeded(), lobby.hasVotedRematch(id),
                lobby.getResultSecondsRemaining());
    }

    /**
     * Every member in slot order; before the match (no session) a member shows an empty stack.
     */
    private static ClientboundOpponentsStatePacket opponentsState(LobbyManager lobby, Map<UUID, GameSession> sessions) {
        List<ClientboundOpponentsStatePacket.OpponentSummary> summaries = new ArrayList<>();
        for (Map.Entry<UUID, GameSession> entry : sessions.entrySet()) {
            UUID id = entry.getKey();
            GameSession session = entry.getValue();
            summaries.add(new ClientboundOpponentsStatePacket.OpponentSummary(
                    id, nameOf(id), lobby.getSlotIndex(id), columnHeights(session),
                    session == null ? 0 : session.getScore(),
                    session == null ? 0 : session.getLinesCleared(),
                    session == null ? 0 : session.getLevel(),
                    lobby.isAlive(id), !lobby.isPlayerDisconnected(id)));
        }
        return new ClientboundOpponentsStatePacket(summaries);
    }

    private static ClientboundSpectatorStatePacket spectatorState(LobbyManager lobby, Map<UUID, GameSession> sessions) {
        List<ClientboundSpectatorStatePacket.BoardSnapshot> boards = new ArrayList<>();
        for (Map.Entry<UUID, GameSession> entry : sessions.entrySet()) {
            UUID id = entry.getKey();
            GameSession s = entry.getValue();
            if (s == null) {
                continue;
            }
            boards.add(new ClientboundSpectatorStatePacket.BoardSnapshot(
                    id, nameOf(id), lobby.getSlotIndex(id), s.getGridBytes(), s.getCurrentType(),
                    s.getCurrentX(), s.getCurrentY(), s.getCurrentRotation(), s.getGhostY(), s.getHoldType(),
                    s.getNextQueue(), s.getScore(), s.getLinesCleared(), s.getLevel(), s.getElapsedSeconds(),
                    s.getCombo(), s.isBackToBack(), lobby.isAlive(id), !lobby.isPlayerDisconnected(id),
                    s.getPendingGarbage(), s.getPiecesPlaced(), s.getTotalAttackSent(), s.getMaxCombo(),
                    s.getPpsHundredths(), s.getApmHundredths(), lobby.getPlacement(id)));
        }
        return new ClientboundSpectatorStatePacket(boards);
    }

    /**
     * Height of each column's stack in rows (hidden rows included), 0 for an empty column.
     */
    private static byte[] columnHeights(GameSession session) {
        byte[] heights = new byte[Board.WIDTH];
        if (session == null) {
            return heights;
        }
        byte[] grid = session.getGridBytes();
        for (int x = 0; x < Board.WIDTH; x++) {
            for (int y = 0; y < Board.HEIGHT; y++) {
                if (grid[y * Board.WIDTH + x] != 0) {
                    heights[x] = (byte) (Board.HEIGHT - y);
                    break;
                }
            }
        }
        return heights;
    }

    private static String nameOf(UUID id) {
        return KNOWN_NAMES.getOrDefault(id, "Jugador");
    }

    private static List<ClientboundArenaSidebarPacket.TopEntry> top(List<TetrisStatsStore.RankedPlayer> players) {
        return players.stream()
                .map(p -> new ClientboundArenaSidebarPacket.TopEntry(p.playerId(), p.name(), p.value()))
                .toList();
    }

    private static List<ClientboundArenaSidebarPacket.TopEntry> modeTop(TetrisGameMode mode) {
        return TetrisModeStatsStore.top(mode, TOP_LIMIT).stream()
                .map(p -> new ClientboundArenaSidebarPacket.TopEntry(p.playerId(), p.name(), p.value()))
                .toList();
    }
}
