/*
 * Advances one player's board, falling piece, hold slot and preview queue one server tick at a
 * time through tick, with move, softDrop, hardDrop, rotate and hold called between ticks. Every
 * placement ends in lock, which scores the clear, turns it into attack that first cancels this
 * player's queued garbage, lets ready garbage rise when nothing cleared, checks the mode's line
 * target and spawns the next piece. Attack leaves through takePendingAttack and arrives through
 * receiveGarbage. Once topped out, forfeited or complete, tick, the board actions and
 * receiveGarbage do nothing.
 */
package com.solsalio.tetris.game;

import com.solsalio.tetris.multiplayer.TetrisGameMode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * One player's game, advanced by server ticks (20 a second): 7-bag pieces, SRS rotation, hold,
 * gravity and lock delay, guideline scoring and attack, garbage through {@link GarbageQueue}, and
 * the rules of the chosen {@link TetrisGameMode}.
 */
public final class GameSession {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * After nextFromQueue removes a piece at least five remain, so getNextQueue always fills every
     * preview slot.
     */
    private static final int NEXT_COUNT = 5;
    /**
     * Cells land at currentX/currentY plus their offsets, so the piece box starts at column 3 and
     * row 3, the lowest hidden row.
     */
    private static final int SPAWN_X = 3;
    private static final int SPAWN_Y = 3;
    /**
     * A resting piece locks after 15 resting ticks (0.75 s); moves and rotations restart that
     * count at most 15 times per piece, so stalling cannot go on forever.
     */
    private static final int LOCK_DELAY_TICKS = 15;
    private static final int MAX_LOCK_RESETS = 15;
    private static final int LINES_PER_LEVEL = 10;
    /** Solo modes also gain a level every 30 seconds. */
    private static final int SPEED_UP_TICKS = 30 * TICKS_PER_SECOND;
    /**
     * The level-up banner stays visible for 60 ticks through getLevelUpLevel.
     */
    private static final int LEVEL_UP_SHOW_TICKS = 3 * TICKS_PER_SECOND;
    /**
     * CHAOS draws a new effect every 400 ticks; the garbage-wave effect pushes three lines at
     * once.
     */
    private static final int CHAOS_PERIOD_TICKS = 20 * TICKS_PER_SECOND;
    private static final int CHAOS_WAVE_LINES = 3;
    /** Ticks per row by level 1-11; from level 12 on the piece falls level - 10 rows every tick. */
    private static final int[] GRAVITY_TICKS = {20, 16, 13, 10, 8, 6, 5, 4, 3, 2, 1};

    // Indexed by lines cleared (0-4).
    private static final int[] CLEAR_SCORE = {0, 100, 300, 500, 800};
    /**
     * T-spin tables are indexed by 0-3 lines, since a T spans at most three rows.
     */
    private static final int[] TSPIN_SCORE = {400, 800, 1200, 1600};
    private static final int[] PERFECT_CLEAR_SCORE = {0, 800, 1200, 1800, 2000};
    private static final int[] CLEAR_ATTACK = {0, 0, 1, 2, 4};
    private static final int[] TSPIN_ATTACK = {0, 2, 4, 6};
    /** Extra lines by combo count (0 = first clear of a chain); the last entry repeats. */
    private static final int[] COMBO_ATTACK = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5};
    /**
     * Added on top of the clear, combo and back-to-back attack.
     */
    private static final int PERFECT_CLEAR_ATTACK = 10;

    /**
     * SRS kicks of the clockwise turn out of each rotation, {x, y} with y pointing UP as in the
     * guideline tables; the counter-clockwise turn back is the same list negated.
     */
    private static final int[][][] KICKS = {
            {{0, 0}, {-1, 0}, {-1, 1}, {0, -2}, {-1, -2}},
            {{0, 0}, {1, 0}, {1, -1}, {0, 2}, {1, 2}},
            {{0, 0}, {1, 0}, {1, 1}, {0, -2}, {1, -2}},
            {{0, 0}, {-1, 0}, {-1, -1}, {0, 2}, {-1, 2}}};
    private static final int[][][] I_KICKS = {
            {{0, 0}, {-2, 0}, {1, 0}, {-2, -1}, {1, 2}},
            {{0, 0}, {-1, 0}, {2, 0}, {-1, 2}, {2, -1}},
            {{0, 0}, {2, 0}, {-1, 0}, {2, 1}, {-1, -2}},
            {{0, 0}, {1, 0}, {-2, 0}, {1, -2}, {-2, 1}}};

    private final TetrisGameMode mode;
    final Board board = new Board();
    private final GarbageQueue garbage;
    /**
     * Separate streams from one seed: chaos draws never shift the bag order, and equal seeds give
     * equal piece sequences.
     */
    private final Random bagRandom;
    private final Random chaosRandom;
    private final Deque<TetrominoType> queue = new ArrayDeque<>();

    private TetrominoType current;
    private int currentX;
    private int currentY;
    /**
     * 0-3, indexing the piece's cells and the kick tables.
     */
    private int rotation;
    private TetrominoType held;
    private boolean holdUsed;
    /**
     * Read by isTSpin; every successful non-rotating move or gravity step clears it.
     */
    private boolean lastMoveRotation;
    private int gravityTicks;
    /**
     * Counts consecutive ticks the piece cannot fall; reset whenever it can fall again.
     */
    private int lockTicks;
    private int lockResets;

    private boolean topOut;
    private boolean modeComplete;
    private int ticks;
    private int score;
    private int linesCleared;
    private int level = 1;
    private int levelUpLevel;
    private int levelUpTicks;
    /**
     * -1 means no chain; the first clear of a chain makes it 0.
     */
    private int combo = -1;
    private int maxCombo;
    /**
     * True when the last line-clearing lock was a tetris or T-spin; locks without lines leave it
     * unchanged.
     */
    private boolean backToBack;
    private int piecesPlaced;
    private int totalAttackSent;
    /**
     * Accumulates over locks until takePendingAttack drains it.
     */
    private int pendingAttack;

    /**
     * These per-lock results are reset at the start of every lock, so they always describe the
     * latest placement.
     */
    private int lastClearType;
    private int lastAttackSent;
    private int lastGarbageCanceled;
    private int lastGarbageApplied;
    private int lastBackToBackBonus;
    private boolean lastPerfectClear;
    /**
     * Counters let the receiving side tell a new event from a repeated one with the same values.
     */
    private int eventSequence;
    private int incomingAttackSequence;
    private int incomingAttackLines;
    private String lastAttackerName = "";
    /**
     * 0 none, 1 faster gravity, 2 hidden ghost, 3 garbage wave, judging by where each value is
     * read.
     */
    private int chaosEffectId;
    private int chaosEventSequence;

    public GameSession(long seed, TetrisGameMode mode) {
        // A null mode falls back to VERSUS; the first piece spawns at once, so current is set
        // before any tick.
        this.mode = mode == null ? TetrisGameMode.VERSUS : mode;
        this.bagRandom = new Random(seed);
        // Chaos uses the seed masked by a fixed constant, giving a stream distinct from the bag's.
        this.chaosRandom = new Random(seed ^ 0x5DEECE66DL);
        this.garbage = new GarbageQueue(seed);
        spawn(nextFromQueue());
    }

    // ---- Tick and player actions ----

    /** One server tick: clocks, mode rules, garbage warning, gravity and lock delay. */
    public void tick() {
        if (isFinished()) {
            return;
        }
        ticks++;
        if (levelUpTicks > 0) {
            levelUpTicks--;
        }
        garbage.tick();
        // With a 120-second limit the session completes at tick 2400 and returns before gravity,
        // so nothing more locks.
        if (mode.timeLimitSeconds() > 0 && ticks >= mode.timeLimitSeconds() * TICKS_PER_SECOND) {
            modeComplete = true;
            return;
        }
        // Called every tick so solo modes gain their timed level even without clears.
        updateLevel();
        if (mode.isChaos() && ticks % CHAOS_PERIOD_TICKS == 0) {
            drawChaosEffect();
            // A garbage wave can top the player out; gravity must then not touch the null piece.
            if (topOut) {
                return;
            }
        }
        // Level 1 waits 20 ticks per row; from level 12 the interval is 1 and several rows fall
        // per step.
        if (++gravityTicks >= getGravityIntervalTicks()) {
            gravityTicks = 0;
            // Stops at the first row that does not fit, so fast gravity never passes through the
            // stack.
            for (int row = 0; row < getGravityRowsPerStep() && fits(currentX, currentY + 1, rotation); row++) {
                currentY++;
                lastMoveRotation = false;
            }
        }
        // Lifting the piece free (after a move or kick) restarts the count; 15 consecutive resting
        // ticks lock it.
        if (fits(currentX, currentY + 1, rotation)) {
            lockTicks = 0;
        } else if (++lockTicks >= LOCK_DELAY_TICKS) {
            lock();
        }
    }

    public boolean move(int dx, int dy) {
        if (isFinished() || !fits(currentX + dx, currentY + dy, rotation)) {
            return false;
        }
        currentX += dx;
        currentY += dy;
        lastMoveRotation = false;
        // Counts against MAX_LOCK_RESETS even when the piece is airborne.
        resetLockDelay();
        return true;
    }

    public void softDrop() {
        // One point per row actually dropped; a blocked soft drop scores nothing.
        if (move(0, 1)) {
            score += 1;
        }
    }

    public void hardDrop() {
        if (isFinished()) {
            return;
        }
        // Two points per row: falling from row 3 to row 18 adds 30, then locks at once regardless
        // of lock delay.
        int ghost = landingY();
        if (ghost > currentY) {
            score += 2 * (ghost - currentY);
            currentY = ghost;
            lastMoveRotation = false;
        }
        lock();
    }

    /** Turns clockwise for a positive direction, otherwise counter-clockwise, trying the SRS kicks in order. */
    public boolean rotate(int direction) {
        // O has no rotation, so it never kicks.
        if (isFinished() || current == TetrominoType.O) {
            return false;
        }
        int sign = direction > 0 ? 1 : -1;
        int target = Math.floorMod(rotation + sign, 4);
        // Clockwise reads the table of the starting rotation; counter-clockwise reads the target's
        // table, negated by sign, so turning from 1 back to 0 tries {-1, 0} as x + 1.
        int[][] kicks = (current == TetrominoType.I ? I_KICKS : KICKS)[sign > 0 ? rotation : target];
        for (int[] kick : kicks) {
            int x = currentX + sign * kick[0];
            // Table y points up while board rows grow downward, hence the subtraction.
            int y = currentY - sign * kick[1];
            if (fits(x, y, target)) {
                currentX = x;
                currentY = y;
                rotation = target;
                lastMoveRotation = true;
                resetLockDelay();
                return true;
            }
        }
        return false;
    }

    /** Puts the piece away (or swaps it with the held one); once per piece. */
    public boolean hold() {
        if (isFinished() || holdUsed) {
            return false;
        }
        TetrominoType previous = held;
        held = current;
        // The first hold takes the next queued piece; spawning the swapped piece can top the
        // player out.
        spawn(previous != null ? previous : nextFromQueue());
        holdUsed = true;
        return true;
    }

    /** A forfeit ends the board as a top-out; its unsent attack goes nowhere. */
    public void forfeit() {
        topOut = true;
        current = null;
        pendingAttack = 0;
    }

    public int takePendingAttack() {
        int attack = pendingAttack;
        pendingAttack = 0;
        return attack;
    }

    public void receiveGarbage(int lines, String attackerName) {
        if (lines <= 0 || isFinished()) {
            return;
        }
        garbage.addIncoming(lines);
        // Holds only the latest batch, not a total; the sequence marks each arrival.
        incomingAttackLines = lines;
        lastAttackerName = attackerName == null ? "" : attackerName;
        incomingAttackSequence++;
    }

    // ---- Rules ----

    private void lock() {
        for (int[] cell : current.cells[rotation]) {
            board.set(currentX + cell[0], currentY + cell[1], current.ordinal() + 1);
        }
        // Checked before clearing, because the corners must be read on the board the T locked
        // into.
        boolean tSpin = isTSpin();
        int lines = board.clearFullRows();
        piecesPlaced++;
        eventSequence++;
        // A T-spin double gives 7, a plain triple 3.
        lastClearType = tSpin ? 5 + lines : lines;
        lastAttackSent = 0;
        lastGarbageCanceled = 0;
        lastGarbageApplied = 0;
        lastBackToBackBonus = 0;
        lastPerfectClear = false;

        int attack = 0;
        if (tSpin) {
            // A T-spin scores even with no lines (400 × level) while sending no attack.
            score += TSPIN_SCORE[lines] * level;
            attack = TSPIN_ATTACK[lines];
        }
        if (lines > 0) {
            linesCleared += lines;
            if (!tSpin) {
                score += CLEAR_SCORE[lines] * level;
                attack = CLEAR_ATTACK[lines];
            }
            // Tetrises and line-clearing T-spins in a row earn the back-to-back bonus.
            boolean difficult = tSpin || lines == 4;
            if (difficult && backToBack) {
                lastBackToBackBonus = 1;
                attack += 1;
                // Half the base score again: a second tetris in a row at level 2 adds 1600 plus
                // 800, and one extra attack line.
                score += (tSpin ? TSPIN_SCORE[lines] : CLEAR_SCORE[lines]) * level / 2;
            }
            // Any plain single, double or triple breaks the chain.
            backToBack = difficult;
            combo++;
            maxCombo = Math.max(maxCombo, combo);
            // The third clear in a row has combo 2: 100 × level points and one extra attack line.
            score += 50 * combo * level;
            attack += COMBO_ATTACK[Math.min(combo, COMBO_ATTACK.length - 1)];
            // Tested after clearing, so only a fully empty field counts.
            if (board.isEmpty()) {
                lastPerfectClear = true;
                score += PERFECT_CLEAR_SCORE[lines] * level;
                attack += PERFECT_CLEAR_ATTACK;
            }
        } else {
            combo = -1;
        }

        if (attack > 0) {
            // Attack first cancels this player's own incoming garbage; only the rest is sent.
            lastGarbageCanceled = garbage.cancelWith(attack);
            lastAttackSent = attack - lastGarbageCanceled;
            pendingAttack += lastAttackSent;
            totalAttackSent += lastAttackSent;
        }
        if (lines == 0) {
            // Ready garbage rises only on a lock that clears nothing.
            lastGarbageApplied = garbage.applyReadyTo(board);
        }
        if (mode.targetLines() > 0 && linesCleared >= mode.targetLines()) {
            modeComplete = true;
        }
        updateLevel();
        // Hold becomes available again only for the next piece; the spawn may top the player out.
        holdUsed = false;
        spawn(nextFromQueue());
    }

    /** Three-corner rule: a T whose last move was a rotation, with three corners of its box blocked. */
    private boolean isTSpin() {
        if (current != TetrominoType.T || !lastMoveRotation) {
            return false;
        }
        int corners = 0;
        // Corners of the T's 3x3 box; walls and floor count as blocked through isBlocked.
        for (int[] corner : new int[][] {{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
            if (board.isBlocked(currentX + corner[0], currentY + corner[1])) {
                corners++;
            }
        }
        return corners >= 3;
    }

    private void updateLevel() {
        // Solo, 25 lines at tick 1300: 1 + 2 + 2 = 5. The level only ever rises.
        int newLevel = 1 + linesCleared / LINES_PER_LEVEL + (mode.isSolo() ? ticks / SPEED_UP_TICKS : 0);
        if (newLevel > level) {
            level = newLevel;
            levelUpLevel = newLevel;
            levelUpTicks = LEVEL_UP_SHOW_TICKS;
        }
    }

    /** CHAOS: the drawn effect lasts until the next draw, 20 seconds later. */
    private void drawChaosEffect() {
        chaosEffectId = 1 + chaosRandom.nextInt(3);
        chaosEventSequence++;
        if (chaosEffectId == 3) {
            // All three wave lines share one hole column.
            int hole = chaosRandom.nextInt(Board.WIDTH);
            for (int i = 0; i < CHAOS_WAVE_LINES; i++) {
                board.addGarbageLine(hole);
            }
            // The rising stack lifts the falling piece; no room left above means a top-out.
            while (!fits(currentX, currentY, rotation) && currentY > 0) {
                currentY--;
            }
            if (!fits(currentX, currentY, rotation)) {
                topOut = true;
                current = null;
            }
        }
    }

    /**
     * Resets all per-piece state; a blocked spawn sets topOut and clears current, so a null
     * current always means topped out.
     */
    private void spawn(TetrominoType type) {
        current = type;
        currentX = SPAWN_X;
        currentY = SPAWN_Y;
        rotation = 0;
        lastMoveRotation = false;
        gravityTicks = 0;
        lockTicks = 0;
        lockResets = 0;
        if (!fits(currentX, currentY, rotation)) {
            topOut = true;
            current = null;
        }
    }

    private TetrominoType nextFromQueue() {
        // Appends whole shuffled bags of all seven pieces, so every seven consecutive draws from a
        // bag boundary contain each piece once.
        while (queue.size() <= NEXT_COUNT) {
            List<TetrominoType> bag = new ArrayList<>(Arrays.asList(TetrominoType.values()));
            Collections.shuffle(bag, bagRandom);
            queue.addAll(bag);
        }
        return queue.removeFirst();
    }

    private void resetLockDelay() {
        // After 15 resets moves no longer restart the lock count.
        if (lockResets < MAX_LOCK_RESETS) {
            lockResets++;
            lockTicks = 0;
        }
    }

    /**
     * Fails if any cell is outside the field or on a filled cell.
     */
    private boolean fits(int x, int y, int rot) {
        for (int[] cell : current.cells[rot]) {
            if (board.isBlocked(x + cell[0], y + cell[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowest row the piece fits in straight below its current position.
     */
    private int landingY() {
        int y = currentY;
        while (fits(currentX, y + 1, rotation)) {
            y++;
        }
        return y;
    }

    // ---- State ----

    public boolean isTopOut() { return topOut; }
    public boolean isModeComplete() { return modeComplete; }
    public boolean isFinished() { return topOut || modeComplete; }
    public TetrisGameMode getGameMode() { return mode; }

    public byte[] getGridBytes() { return board.toBytes(); }
    public int getCurrentType() { return current == null ? -1 : current.ordinal(); }
    public int getCurrentX() { return currentX; }
    public int getCurrentY() { return currentY; }
    public int getCurrentRotation() { return rotation; }

    /** The landing row; the piece's own row while the CHAOS no-ghost effect runs. */
    public int getGhostY() {
        // A null piece reports currentY rather than calling landingY, which needs a piece.
        return current == null || chaosEffectId == 2 ? currentY : landingY();
    }

    public int getHoldType() { return held == null ? -1 : held.ordinal(); }

    public byte[] getNextQueue() {
        // Slots stay 0 only if fewer than five pieces are queued.
        byte[] next = new byte[NEXT_COUNT];
        int i = 0;
        for (TetrominoType type : queue) {
            if (i == NEXT_COUNT) {
                break;
            }
            next[i++] = (byte) type.ordinal();
        }
        return next;
    }

    public int getScore() { return score; }
    public int getLinesCleared() { return linesCleared; }
    public int getLevel() { return level; }
    public int getElapsedSeconds() { return ticks / TICKS_PER_SECOND; }
    /** Clears in a row after the first (0 when no chain runs). */
    public int getCombo() { return Math.max(0, combo); }
    public int getMaxCombo() { return maxCombo; }
    public boolean isBackToBack() { return backToBack; }
    public int getPiecesPlaced() { return piecesPlaced; }
    public int getTotalAttackSent() { return totalAttackSent; }
    /**
     * Long arithmetic avoids overflow; 30 pieces in 600 ticks gives 100, read as 1.00 pieces per
     * second.
     */
    public int getPpsHundredths() { return ticks == 0 ? 0 : (int) (piecesPlaced * 100L * TICKS_PER_SECOND / ticks); }
    /**
     * 20 lines sent in 1200 ticks gives 2000, read as 20.00 attack per minute.
     */
    public int getApmHundredths() { return ticks == 0 ? 0 : (int) (totalAttackSent * 100L * 60 * TICKS_PER_SECOND / ticks); }
    public int getPendingGarbage() { return garbage.getPendingLines(); }
    public int getReadyGarbage() { return garbage.getReadyLines(); }

    /** 0 none, 1-4 single..tetris, 5 T-spin without lines, 6-8 T-spin single..triple; set by each lock. */
    public int getLastClearType() { return lastClearType; }
    public int getLastAttackSent() { return lastAttackSent; }
    public int getLastGarbageCanceled() { return lastGarbageCanceled; }
    public int getLastGarbageApplied() { return lastGarbageApplied; }
    /** Attack lines the back-to-back bonus added to the last lock (0 or 1). */
    public int getLastBackToBackBonus() { return lastBackToBackBonus; }
    public boolean isLastPerfectClear() { return lastPerfectClear; }
    /** Moves on every lock. */
    public int getEventSequence() { return eventSequence; }
    public int getIncomingAttackSequence() { return incomingAttackSequence; }
    public int getIncomingAttackLines() { return incomingAttackLines; }
    public String getLastAttackerName() { return lastAttackerName; }
    public int getChaosEffectId() { return chaosEffectId; }
    public int getChaosEventSequence() { return chaosEventSequence; }
    /**
     * Reports the reached level only while the banner timer runs, otherwise 0.
     */
    public int getLevelUpLevel() { return levelUpTicks > 0 ? levelUpLevel : 0; }

    public int getGravityIntervalTicks() {
        int interval = baseGravityInterval();
        // Speed effect halves the interval without going below 1: level 1 falls every 10 ticks.
        return chaosEffectId == 1 ? Math.max(1, interval / 2) : interval;
    }

    public int getGravityRowsPerStep() {
        // Level 12 gives 2 rows per step, any level up to 11 gives 1.
        int rows = Math.max(1, level - GRAVITY_TICKS.length + 1);
        // When the interval is already 1 the speed effect doubles rows instead; capped at the
        // board height.
        if (chaosEffectId == 1 && baseGravityInterval() == 1) {
            rows *= 2;
        }
        return Math.min(Board.HEIGHT, rows);
    }

    /** Solo modes only; VERSUS has no timed speed-up and reports 0. */
    public int getSecondsUntilSpeedUp() {
        if (!mode.isSolo()) {
            return 0;
        }
        // Rounds up: tick 0 gives 30, tick 599 gives 1, tick 600 gives 30 again.
        return (SPEED_UP_TICKS - ticks % SPEED_UP_TICKS + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    private int baseGravityInterval() {
        // Levels above 11 clamp to the last entry, an interval of 1.
        return GRAVITY_TICKS[Math.min(level, GRAVITY_TICKS.length) - 1];
    }
}
