/*
 * Checks that NetworkSender.arenaSidebar packs one player's overall stats, mode choice, lobby seat
 * and the leaderboards into one sidebar packet. The test first fills the static stats stores and
 * the mode selection, then seats the player in a fresh lobby and builds the packet. The stores are
 * reached through static calls, so other tests in the same process may add entries too. For that
 * reason the leaderboard fields are compared with lists read back from the stores rather than with
 * fixed lists.
 */
package com.solsalio.tetris.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.multiplayer.TetrisModeSelection;
import com.solsalio.tetris.stats.TetrisModeStatsStore;
import com.solsalio.tetris.stats.TetrisStatsStore;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ArenaSidebarTest {

    @Test
    void sidebarCarriesThePlayersStatsTheLobbyAndTheLeaders() {
        UUID id = UUID.randomUUID();
        GameSession session = new GameSession(7L, TetrisGameMode.MARATHON);
        // Three hard drops move the session on before it is recorded; the score it reaches then is
        // the expected bestScore.
        for (int i = 0; i < 3; i++) {
            session.hardDrop();
        }
        // Only this one match is recorded for the player, which is why games, wins and top-three
        // are each expected to be 1 below.
        TetrisStatsStore.recordMatch(id, "Ana", session, true, 1, 2, true);
        TetrisModeStatsStore.record(id, "Ana", session, false);
        TetrisModeSelection.set(id, TetrisGameMode.MARATHON);
        LobbyManager lobby = new LobbyManager();
        // Seating the only player at slot 2 makes the expected slotIndex 2 and playerCount 1.
        assertTrue(lobby.addPlayerAtSlot(id, 2));

        ClientboundArenaSidebarPacket sidebar = NetworkSender.arenaSidebar(id, "Ana", lobby);

        assertTrue(sidebar.inArena());
        assertEquals("Ana", sidebar.playerName());
        // Grouping the four values into lists makes one assertion whose failure message shows all
        // of them at once.
        assertEquals(List.of(1, 1, 1, session.getScore()),
                List.of(sidebar.games(), sidebar.wins(), sidebar.topThree(), sidebar.bestScore()));
        assertEquals(TetrisStatsStore.get(id, "Ana").rankName(), sidebar.rankName());
        assertEquals(TetrisGameMode.MARATHON.displayName(), sidebar.modeName());
        assertEquals(List.of(lobby.getState().ordinal(), 1, 2, lobby.getCountdownSecondsRemaining()),
                List.of(sidebar.stateId(), sidebar.playerCount(), sidebar.slotIndex(), sidebar.countdownSeconds()));

        // Without this check, two empty lists would compare equal and the leaderboard assertions
        // would pass without testing anything.
        assertFalse(sidebar.topScores().isEmpty());
        assertEquals(leaders(TetrisStatsStore.topScorePlayers(3)), sidebar.topScores());
        assertEquals(leaders(TetrisStatsStore.topWinPlayers(3)), sidebar.topWins());
        assertFalse(sidebar.topMarathon().isEmpty());
        assertEquals(TetrisModeStatsStore.top(TetrisGameMode.MARATHON, 3).stream()
                .map(p -> new ClientboundArenaSidebarPacket.TopEntry(p.playerId(), p.name(), p.value()))
                .toList(), sidebar.topMarathon());
    }

    /**
     * Maps the store's ranked players to the packet's entry type so that the expected and actual
     * lists can be compared with equals.
     */
    private static List<ClientboundArenaSidebarPacket.TopEntry> leaders(List<TetrisStatsStore.RankedPlayer> players) {
        return players.stream()
                .map(p -> new ClientboundArenaSidebarPacket.TopEntry(p.playerId(), p.name(), p.value()))
                .toList();
    }
}
