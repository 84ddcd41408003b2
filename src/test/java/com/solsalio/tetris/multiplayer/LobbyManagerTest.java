/*
 * Drives a LobbyManager through whole match lifecycles, logging each listener callback as a short
 * line so a test can compare the full event order. The constructor wires the name resolver and
 * listener, and JUnit builds a fresh instance per test, so each test has its own lobby and event
 * list. Time passes only through tick(), 20 per second judging by the 15 s countdown over 300
 * ticks. Play moves forward by hard drops, including a small greedy bot that makes a session send
 * attack. Mode choices go through the static TetrisModeSelection before a join.
 */
package com.solsalio.tetris.multiplayer;

import static org.junit.jupiter.api.Assertions.*;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.game.TetrominoType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class LobbyManagerTest {
    private final UUID ana = UUID.randomUUID();
    private final UUID beto = UUID.randomUUID();
    private final List<String> events = new ArrayList<>();
    private final LobbyManager lobby = new LobbyManager();

    LobbyManagerTest() {
        // Every id other than Ana's resolves to Beto, including the third player in the forfeit
        // test; name() prints - for a null winner.
        lobby.setNameResolver(id -> id.equals(ana) ? "Ana" : "Beto");
        lobby.setListener(new LobbyManager.Listener() {
            public void onPlayerJoined(UUID id, int slot) { events.add("join " + name(id) + " " + slot); }
            public void onMatchStart(List<UUID> players) { events.add("start " + names(players)); }
            public void onPlayerEliminated(UUID id, int placement) { events.add("out " + name(id) + " #" + placement); }
            public void onMatchEnd(List<UUID> players, UUID winner) { events.add("end " + names(players) + " " + name(winner)); }
            public void onLobbyReset(List<UUID> players) { events.add("reset " + names(players)); }
            public void onPlayerLeft(UUID id) { events.add("left " + name(id)); }
        });
    }

    private String name(UUID id) { return id == null ? "-" : id.equals(ana) ? "Ana" : "Beto"; }
    private String names(List<UUID> ids) { return ids.stream().map(this::name).toList().toString(); }

    private void ticks(int n) { for (int i = 0; i < n; i++) lobby.tick(); }

    private static void topOut(GameSession session) {
        // Capped at 100 drops, so a session that never tops out fails the assert instead of
        // looping.
        for (int i = 0; i < 100 && !session.isTopOut(); i++) session.hardDrop();
        assertTrue(session.isTopOut());
    }

    private void twoPlayerMatch() {
        // Beto takes slot 3 before Ana takes slot 1; a member's forced start begins a two-player
        // match at once, which is not the solo mode.
        assertTrue(lobby.addPlayerAtSlot(beto, 3));
        assertTrue(lobby.addPlayerAtSlot(ana, 1));
        assertTrue(lobby.forceStartOfficial(ana));
        assertFalse(lobby.isOfficialSoloMode());
    }

    @Test
    void twoPlayersCountDownStartAndTopOutMakesTheOtherTheWinner() {
        assertTrue(lobby.addPlayerAtSlot(ana, 0));
        assertEquals(LobbyManager.State.WAITING, lobby.getState());
        // The second join starts a 15 second countdown. Sessions are listed in slot order, Ana's
        // slot 0 before Beto's slot 2, and stay null until the start.
        assertTrue(lobby.addPlayerAtSlot(beto, 2));
        assertEquals(LobbyManager.State.COUNTDOWN, lobby.getState());
        assertEquals(15, lobby.getCountdownSecondsRemaining());
        assertEquals(List.of(ana, beto), List.copyOf(lobby.getSessions().keySet()));
        assertNull(lobby.getSessions().get(ana));
        // 299 ticks leave 0.05 s, reported rounded up as 1, and the 300th tick starts the match.
        ticks(299);
        assertEquals(1, lobby.getCountdownSecondsRemaining());
        lobby.tick();
        assertEquals(LobbyManager.State.IN_PROGRESS, lobby.getState());
        assertNotNull(lobby.getSession(ana));
        assertEquals(2, lobby.getAliveCount());

        topOut(lobby.getSession(beto));
        lobby.tick(); // the lobby notices the top-out on its own
        assertEquals(LobbyManager.State.FINISHED, lobby.getState());
        // Beto, first out of two, places 2 and Ana wins. A 20 second result timer then runs, and
        // 400 ticks bring back an empty WAITING lobby.
        assertEquals(2, lobby.getPlacement(beto));
        assertEquals(1, lobby.getPlacement(ana));
        assertEquals(ana, lobby.getWinner());
        assertEquals(20, lobby.getResultSecondsRemaining());
        ticks(400);
        assertEquals(LobbyManager.State.WAITING, lobby.getState());
        assertEquals(0, lobby.getPlayerCount());
        assertEquals(List.of("join Ana 0", "join Beto 2", "start [Ana, Beto]", "out Beto #2",
                "end [Ana, Beto] Ana", "reset [Ana, Beto]"), events);
    }

    @Test
    void versusAttackReachesTheOpponentsGarbageWithTheAttackersName() {
        twoPlayerMatch();
        GameSession attacker = lobby.getSession(ana);
        // The bot plays up to 300 pieces until Ana sends any attack, passing each piece's attack
        // on at once.
        for (int piece = 0; piece < 300 && attacker.getTotalAttackSent() == 0; piece++) {
            playGreedyPiece(attacker);
            lobby.distributePendingAttack(ana);
        }
        GameSession target = lobby.getSession(beto);
        assertTrue(target.getPendingGarbage() > 0);
        // With Beto the only opponent, all of Ana's attack arrives as his incoming lines, still
        // pending because he never dropped a piece.
        assertEquals(attacker.getTotalAttackSent(), target.getIncomingAttackLines());
        assertEquals("Ana", target.getLastAttackerName());
    }

    @Test
    void aForfeitedBoardIsToppedOutAndItsAttackGoesNowhere() {
        UUID cid = UUID.randomUUID();
        // A third player at slot 5 keeps two boards alive after Ana forfeits, so the match stays
        // IN_PROGRESS, and the first of three out places 3.
        assertTrue(lobby.addPlayerAtSlot(cid, 5));
        twoPlayerMatch();
        GameSession forfeiter = lobby.getSession(ana);
        for (int piece = 0; piece < 300 && forfeiter.getTotalAttackSent() == 0; piece++) playGreedyPiece(forfeiter);
        lobby.forfeitPlayer(ana);
        assertTrue(forfeiter.isTopOut());
        assertEquals(3, lobby.getPlacement(ana));
        assertEquals(LobbyManager.State.IN_PROGRESS, lobby.getState());
        // Any attack Ana had built is dropped, and neither remaining opponent gets garbage.
        lobby.distributePendingAttack(ana);
        assertEquals(0, lobby.getSession(beto).getPendingGarbage());
        assertEquals(0, lobby.getSession(cid).getPendingGarbage());
    }

    @Test
    void forcedStartAloneIsTheOfficialSoloMatchAndARealWin() {
        assertTrue(lobby.addPlayerAtSlot(ana, 0));
        assertFalse(lobby.forceStartOfficial(beto)); // only a lobby member may force it
        assertTrue(lobby.forceStartOfficial(ana));
        assertTrue(lobby.isOfficialSoloMode());
        topOut(lobby.getSession(ana));
        // Called directly instead of through tick; in official solo the lone player counts as the
        // winner.
        lobby.notifyEliminationIfNeeded(ana);
        assertEquals(LobbyManager.State.FINISHED, lobby.getState());
        assertEquals(ana, lobby.getWinner());
        assertEquals("end [Ana] Ana", events.getLast());
    }

    @Test
    void loneSoloModePlayerToppedOutByGravityWinsNothing() {
        // With marathon selected, a lone join starts the countdown at once, unlike the first test,
        // where one versus player waited.
        TetrisModeSelection.set(ana, TetrisGameMode.MARATHON);
        assertTrue(lobby.addPlayerAtSlot(ana, 0));
        assertEquals(LobbyManager.State.COUNTDOWN, lobby.getState());
        // Up to 20000 ticks let gravity top the board out with no input, and the match ends with
        // no winner, printed as -.
        for (int i = 0; i < 20_000 && lobby.getState() != LobbyManager.State.FINISHED; i++) lobby.tick();
        assertEquals(List.of("join Ana 0", "start [Ana]", "out Ana #1", "end [Ana] -"), events);
    }

    @Test
    void soloTestStopsWithoutRecordingAndResets() {
        TetrisModeSelection.set(ana, TetrisGameMode.SPRINT);
        // Only one solo test runs at a time and it closes the lobby to joins; only its owner may
        // stop it, and the stop resets with no end event.
        assertTrue(lobby.startSoloTest(ana));
        assertFalse(lobby.startSoloTest(beto));
        assertTrue(lobby.isSoloTestMode());
        assertEquals(TetrisGameMode.SPRINT, lobby.getSession(ana).getGameMode());
        assertFalse(lobby.canAcceptPlayers());
        assertFalse(lobby.stopSoloTest(beto));
        assertTrue(lobby.stopSoloTest(ana));
        assertEquals(LobbyManager.State.WAITING, lobby.getState());
        assertFalse(lobby.isSoloTestMode());
        assertEquals(List.of("join Ana 0", "start [Ana]", "reset [Ana]"), events);
    }

    @Test
    void rematchVotesRestartWithTheSamePlayers() {
        twoPlayerMatch();
        GameSession first = lobby.getSession(ana);
        lobby.forfeitPlayer(beto);
        assertEquals(LobbyManager.State.FINISHED, lobby.getState());
        // Each player votes once. The match restarts only after both needed votes and a tick, with
        // new sessions, and placements and votes reset to 0.
        assertTrue(lobby.requestRematch(ana));
        assertFalse(lobby.requestRematch(ana));
        assertEquals(1, lobby.getRematchVotes());
        assertEquals(2, lobby.getRematchNeeded());
        lobby.tick();
        assertEquals(LobbyManager.State.FINISHED, lobby.getState());
        assertTrue(lobby.requestRematch(beto));
        lobby.tick();
        assertEquals(LobbyManager.State.IN_PROGRESS, lobby.getState());
        assertNotSame(first, lobby.getSession(ana));
        assertEquals(0, lobby.getPlacement(beto));
        assertEquals(0, lobby.getRematchVotes());
        assertEquals("start [Ana, Beto]", events.getLast());
    }

    @Test
    void onlyTheActiveModeJoinsAndLeavingCancelsTheCountdown() {
        TetrisModeSelection.set(ana, TetrisGameMode.SPRINT);
        assertTrue(lobby.addPlayerAtSlot(ana, 0));
        // Ana's sprint choice becomes the lobby's mode, and Beto, who chose nothing, can't join.
        // Removing Ana cancels the countdown and returns the mode to versus.
        assertEquals(TetrisGameMode.SPRINT, lobby.getActiveMode());
        assertEquals(LobbyManager.State.COUNTDOWN, lobby.getState());
        assertFalse(lobby.canJoinMode(TetrisGameMode.VERSUS));
        assertFalse(lobby.addPlayerAtSlot(beto, 1));
        assertFalse(lobby.isSlotFree(0));
        lobby.forceRemovePlayer(ana);
        assertEquals(LobbyManager.State.WAITING, lobby.getState());
        assertEquals(TetrisGameMode.VERSUS, lobby.getActiveMode());
        assertTrue(lobby.addPlayerAtSlot(beto, 0));
        assertEquals("left Ana", events.get(1));
    }

    /** Places the current piece where a tiny greedy bot likes it best, keeping column 9 as a well for 2+ line clears. */
    private static void playGreedyPiece(GameSession session) {
        byte[] grid = session.getGridBytes();
        TetrominoType type = TetrominoType.values()[session.getCurrentType()];
        // Tries every rotation and x from -3 to 9 from the current row; on ties the first one
        // found wins, because the comparison is strict.
        int best = Integer.MIN_VALUE, bestRotation = 0, bestX = 0;
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int x = -3; x < 10; x++) {
                int value = evaluate(grid, type.cells[rotation], x, session.getCurrentY());
                if (value > best) { best = value; bestRotation = rotation; bestX = x; }
            }
        }
        // A move stops early if blocked, so the piece may land somewhere other than the spot
        // evaluated.
        for (int r = 0; r < bestRotation; r++) session.rotate(1);
        while (session.getCurrentX() > bestX && session.move(-1, 0)) { }
        while (session.getCurrentX() < bestX && session.move(1, 0)) { }
        session.hardDrop();
    }

    private static int evaluate(byte[] source, int[][] cells, int x, int y) {
        // A start that doesn't fit scores lowest. Otherwise the piece falls to rest and is stamped
        // into a copy of the grid.
        if (!fits(source, cells, x, y)) return Integer.MIN_VALUE;
        while (fits(source, cells, x, y + 1)) y++;
        byte[] grid = source.clone();
        boolean well = false;
        for (int[] c : cells) { grid[(y + c[1]) * 10 + x + c[0]] = 1; well |= x + c[0] == 9; }
        int full = 0, holes = 0, height = 0;
        for (int row = 0; row < 24; row++) {
            boolean rowFull = true;
            for (int col = 0; col < 10; col++) rowFull &= grid[row * 10 + col] != 0;
            if (rowFull) full++;
        }
        // Touching column 9 without clearing two or more rows scores just above an illegal spot,
        // so the well is used only for multi-line clears or when nothing else fits.
        if (well && full < 2) return Integer.MIN_VALUE + 1;
        // Heights and holes cover columns 0 to 8 only. A hole is an empty cell below a column's
        // top block, and full rows aren't removed before measuring.
        int[] heights = new int[9];
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 24; row++) {
                if (grid[row * 10 + col] == 0) holes += heights[col] > 0 ? 1 : 0;
                else if (heights[col] == 0) heights[col] = 24 - row;
            }
            height += heights[col];
        }
        int bumps = 0;
        for (int col = 0; col < 8; col++) bumps += Math.abs(heights[col] - heights[col + 1]);
        // For example, one full row, 2 holes, total height 30 and bumpiness 5 give 1000 - 80 - 60
        // - 40 = 820.
        return 1000 * full - 40 * holes - 2 * height - 8 * bumps;
    }

    private static boolean fits(byte[] grid, int[][] cells, int x, int y) {
        for (int[] c : cells) {
            int cx = x + c[0], cy = y + c[1];
            // A cell fits only when it lies inside the 10 by 24 grid on an empty cell.
            if (cx < 0 || cx >= 10 || cy < 0 || cy >= 24 || grid[cy * 10 + cx] != 0) return false;
        }
        return true;
    }
}
