/*
 * Tests GameSession's rules directly: drops, hold, line clears with score and attack, garbage
 * queueing and cancelling, top-out, and the timed rules of sprint, ultra, marathon and chaos.
 * Tests write into session.board to build exact stacks, steer the current piece through the public
 * moves, and read results through getters and the grid bytes, indexed y * 10 + x. Seeds fix the
 * piece order, and startingWith searches seeds for a wanted first piece. Tests driven by tick wipe
 * the board every tick, so pieces locked by gravity never end a session before its timed event.
 */
package com.solsalio.tetris.game;

import com.solsalio.tetris.multiplayer.TetrisGameMode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GameSessionTest {

    /** A session whose first piece is {@code type}, found by trying seeds. */
    private static GameSession startingWith(TetrominoType type, TetrisGameMode mode) {
        // Seeds are tried from 0 upward with no bound, so this ends only once some seed deals the
        // wanted type first; piece ids are compared as enum ordinals.
        for (long seed = 0; ; seed++) {
            GameSession session = new GameSession(seed, mode);
            if (session.getCurrentType() == type.ordinal()) {
                return session;
            }
        }
    }

    /** Fills rows {@code from}..23, leaving column {@code gap} empty. */
    private static void fillRows(Board board, int from, int gap) {
        for (int y = from; y < Board.HEIGHT; y++) {
            for (int x = 0; x < Board.WIDTH; x++) {
                // A gap of -1 matches no column, so the rows fill completely; 0 is an empty cell.
                board.set(x, y, x == gap ? 0 : Board.GARBAGE_CELL);
            }
        }
    }

    private static void wipe(Board board) {
        for (int y = 0; y < Board.HEIGHT; y++) {
            for (int x = 0; x < Board.WIDTH; x++) {
                board.set(x, y, 0);
            }
        }
    }

    /** Rows 20-23 full but column 0, plus one stray cell so the clear is no perfect clear; an I drops in upright. */
    private static GameSession tetrisReady(TetrisGameMode mode) {
        GameSession session = startingWith(TetrominoType.I, mode);
        fillRows(session.board, 20, 0);
        session.board.set(9, 19, Board.GARBAGE_CELL);
        assertTrue(session.rotate(1));
        while (session.move(-1, 0)) { }
        return session;
    }

    @Test
    void hardDropLandsOnTheGhost() {
        GameSession session = new GameSession(42, TetrisGameMode.MARATHON);
        session.board.set(5, 15, Board.GARBAGE_CELL);
        session.rotate(1);
        session.move(1, 0);
        int type = session.getCurrentType();
        int x = session.getCurrentX();
        // Read before the drop, because hardDrop locks this piece and brings in the next one.
        int ghost = session.getGhostY();
        int rot = session.getCurrentRotation();
        session.hardDrop();
        byte[] grid = session.getGridBytes();
        for (int[] cell : TetrominoType.values()[type].cells[rot]) {
            // Locked cells hold the piece id plus one, so 0 stays free to mean empty.
            assertEquals(type + 1, grid[(ghost + cell[1]) * 10 + x + cell[0]]);
        }
        assertEquals(1, session.getPiecesPlaced());
        assertEquals(1, session.getEventSequence());
    }

    @Test
    void fourLinesAreATetris() {
        GameSession session = tetrisReady(TetrisGameMode.VERSUS);
        // Measured before the drop: the score is 800 for four lines plus 2 per row dropped, so an
        // 18-row drop scores 836.
        int drop = session.getGhostY() - session.getCurrentY();
        session.hardDrop();
        assertEquals(4, session.getLastClearType());
        assertEquals(4, session.getLinesCleared());
        assertEquals(800 + 2 * drop, session.getScore());
        assertEquals(4, session.getLastAttackSent());
        // The pending attack is handed out once, and a second take finds 0.
        assertEquals(4, session.takePendingAttack());
        assertEquals(0, session.takePendingAttack());
        assertTrue(session.isBackToBack());
        assertFalse(session.isLastPerfectClear());
        // The stray cell moved from (9,19) down four rows to (9,23) with the clear, so the board
        // isn't empty.
        assertEquals(Board.GARBAGE_CELL, session.getGridBytes()[23 * 10 + 9]);
    }

    @Test
    void tSpinDoubleIsRecognised() {
        GameSession session = startingWith(TetrominoType.T, TetrisGameMode.VERSUS);
        Board board = session.board;
        // Slot under an overhang at (3, 21): the T only gets in by turning at the bottom.
        fillRows(board, 22, -1);
        // Emptying (1..3,22) and (2,23) cuts a downward-facing T hole into the two full rows, so
        // filling it completes both.
        for (int x = 1; x <= 3; x++) {
            board.set(x, 22, 0);
        }
        board.set(2, 23, 0);
        // Row 21 from column 3 rightward is the overhang; columns 0 to 2 stay open so the piece
        // can drop beside it before turning in.
        for (int x = 3; x < 10; x++) {
            board.set(x, 21, Board.GARBAGE_CELL);
        }
        assertTrue(session.rotate(-1));
        session.move(-1, 0);
        session.move(-1, 0);
        // Soft drops bring the piece down to its ghost row, where the second rotate turns it into
        // the slot.
        while (session.getGhostY() > session.getCurrentY()) {
            session.softDrop();
        }
        assertTrue(session.rotate(-1));
        session.hardDrop();
        // Clear type 7 marks this T-spin, and its two lines send an attack of 4.
        assertEquals(7, session.getLastClearType());
        assertEquals(2, session.getLinesCleared());
        assertEquals(4, session.getLastAttackSent());
    }

    @Test
    void holdSwapsOncePerPiece() {
        GameSession session = new GameSession(7, TetrisGameMode.VERSUS);
        int first = session.getCurrentType();
        int next = session.getNextQueue()[0];
        assertEquals(-1, session.getHoldType());
        // The first hold parks the current piece and takes the head of the next queue. A second
        // hold before locking is refused, and after a drop the hold swaps the first piece back.
        assertTrue(session.hold());
        assertEquals(first, session.getHoldType());
        assertEquals(next, session.getCurrentType());
        assertFalse(session.hold());
        session.hardDrop();
        assertTrue(session.hold());
        assertEquals(first, session.getCurrentType());
    }

    @Test
    void attackCancelsPendingGarbageFirst() {
        GameSession session = tetrisReady(TetrisGameMode.VERSUS);
        session.receiveGarbage(3, "Ana");
        // Three lines wait as pending, but none are ready while the warning delay runs.
        assertEquals(1, session.getIncomingAttackSequence());
        assertEquals("Ana", session.getLastAttackerName());
        assertEquals(3, session.getPendingGarbage());
        assertEquals(0, session.getReadyGarbage());
        session.hardDrop();
        // The tetris' attack of 4 cancels the 3 pending lines first, so only 4 - 3 = 1 is sent.
        assertEquals(3, session.getLastGarbageCanceled());
        assertEquals(1, session.getLastAttackSent());
        assertEquals(1, session.takePendingAttack());
        assertEquals(0, session.getPendingGarbage());
    }

    @Test
    void garbageRisesAfterItsWarning() {
        GameSession session = new GameSession(3, TetrisGameMode.VERSUS);
        session.receiveGarbage(2, "Ana");
        // After exactly WARNING_DELAY_TICKS ticks both lines are ready, and the next lock raises
        // them.
        for (int i = 0; i < GarbageQueue.WARNING_DELAY_TICKS; i++) {
            session.tick();
        }
        assertEquals(2, session.getReadyGarbage());
        session.hardDrop();
        assertEquals(2, session.getLastGarbageApplied());
        assertEquals(0, session.getPendingGarbage());
        byte[] grid = session.getGridBytes();
        for (int y = 22; y < 24; y++) {
            int filled = 0;
            for (int x = 0; x < 10; x++) {
                filled += grid[y * 10 + x] != 0 ? 1 : 0;
            }
            // Each risen garbage row in rows 22 and 23 has one hole, so 9 of its 10 cells are
            // filled.
            assertEquals(9, filled);
        }
    }

    @Test
    void blockedSpawnTopsOut() {
        GameSession session = new GameSession(1, TetrisGameMode.VERSUS);
        // Rows 4 to 23 are filled except column 9; the drop's lock leaves the session topped out,
        // finished, with no current piece (-1) and refusing moves.
        fillRows(session.board, 4, 9);
        session.hardDrop();
        assertTrue(session.isTopOut());
        assertTrue(session.isFinished());
        assertEquals(-1, session.getCurrentType());
        assertFalse(session.move(1, 0));
    }

    @Test
    void sprintCompletesAtFortyLines() {
        GameSession session = new GameSession(5, TetrisGameMode.SPRINT);
        while (session.getLinesCleared() < 40) {
            assertFalse(session.isModeComplete());
            // Fill the rows the piece will land in around its cells, so every drop clears them.
            TetrominoType type = TetrominoType.values()[session.getCurrentType()];
            int[][] cells = type.cells[session.getCurrentRotation()];
            int ghost = session.getGhostY();
            for (int[] cell : cells) {
                for (int x = 0; x < 10; x++) {
                    session.board.set(x, ghost + cell[1], Board.GARBAGE_CELL);
                }
            }
            for (int[] cell : cells) {
                session.board.set(session.getCurrentX() + cell[0], ghost + cell[1], 0);
            }
            session.hardDrop();
        }
        assertTrue(session.isModeComplete());
        assertTrue(session.isFinished());
        assertEquals(5, session.getLevel());
    }

    @Test
    void ultraEndsAtTwoMinutes() {
        GameSession session = new GameSession(9, TetrisGameMode.ULTRA);
        // At 20 ticks per second, 2399 ticks stay below two minutes and the 2400th ends the mode;
        // the elapsed time then holds at 120.
        for (int i = 1; i < 120 * 20; i++) {
            session.tick();
            // Clearing the board each tick stops pieces locked by gravity from topping out a
            // session meant to run to its timer.
            wipe(session.board);
        }
        assertFalse(session.isModeComplete());
        session.tick();
        assertTrue(session.isModeComplete());
        assertEquals(120, session.getElapsedSeconds());
        session.tick();
        assertEquals(120, session.getElapsedSeconds());
    }

    @Test
    void soloSpeedsUpEveryThirtySeconds() {
        GameSession session = new GameSession(11, TetrisGameMode.MARATHON);
        // Marathon starts 30 seconds from a speed-up with gravity every 20 ticks, and 600 ticks
        // later it is level 2 with gravity every 16. Versus reports 0 seconds.
        assertEquals(30, session.getSecondsUntilSpeedUp());
        assertEquals(20, session.getGravityIntervalTicks());
        for (int i = 0; i < 30 * 20; i++) {
            session.tick();
            wipe(session.board);
        }
        assertEquals(2, session.getLevel());
        assertEquals(2, session.getLevelUpLevel());
        assertEquals(16, session.getGravityIntervalTicks());
        assertEquals(0, new GameSession(11, TetrisGameMode.VERSUS).getSecondsUntilSpeedUp());
    }

    @Test
    void chaosDrawsEachEffectEveryTwentySeconds() {
        boolean[] seen = new boolean[4];
        // Seeds are tried until effects 1, 2 and 3 have each been drawn; slot 0 of seen is never
        // checked.
        for (long seed = 0; !(seen[1] && seen[2] && seen[3]); seed++) {
            GameSession session = new GameSession(seed, TetrisGameMode.CHAOS);
            for (int i = 1; i < 20 * 20; i++) {
                session.tick();
                wipe(session.board);
            }
            assertEquals(0, session.getChaosEventSequence());
            // No chaos event fires in the first 399 ticks, and the 400th tick, twenty seconds in,
            // fires exactly one.
            session.tick();
            assertEquals(1, session.getChaosEventSequence());
            int effect = session.getChaosEffectId();
            seen[effect] = true;
            switch (effect) {
                // Effect 1 sets gravity to every 10 ticks, and effect 2 leaves the piece at its
                // ghost row. Any other effect raises three garbage rows with one hole each.
                case 1 -> assertEquals(10, session.getGravityIntervalTicks());
                case 2 -> assertEquals(session.getCurrentY(), session.getGhostY());
                default -> {
                    byte[] grid = session.getGridBytes();
                    for (int y = 21; y < 24; y++) {
                        int filled = 0;
                        for (int x = 0; x < 10; x++) {
                            filled += grid[y * 10 + x] != 0 ? 1 : 0;
                        }
                        assertEquals(9, filled);
                    }
                }
            }
        }
    }
}
