/*
 * Queues incoming garbage lines as batches, oldest first; each batch must wait a fixed warning
 * delay before it can be pushed onto a Board. Callers add batches with addIncoming, count down
 * every delay with tick, can cancel lines oldest-first with their own attack through cancelWith,
 * and push ready lines with applyReadyTo. A seeded Random picks hole columns, and lastHoleColumn
 * carries over between calls so that holes stay aligned.
 */
package com.solsalio.tetris.game;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Random;

public class GarbageQueue {
    /**
     * Each new batch becomes ready after this many calls to tick.
     */
    public static final int WARNING_DELAY_TICKS = 16;
    /**
     * Caps one applyReadyTo call; for example, ready batches of 5 and 6 apply 5 then 3, leaving 3
     * lines queued.
     */
    public static final int MAX_LINES_PER_LOCK = 8;

    private static final class GarbageBatch {
        private int lines;
        private int delayTicks;

        private GarbageBatch(int lines, int delayTicks) {
            this.lines = lines;
            this.delayTicks = delayTicks;
        }
    }

    private final Deque<GarbageBatch> batches = new ArrayDeque<>();
    private final Random random;
    /**
     * A value of -1 means no column has been chosen yet, which forces a random pick on the first
     * garbage line.
     */
    private int lastHoleColumn = -1;

    public GarbageQueue(long seed) {
        this.random = new Random(seed);
    }

    public void addIncoming(int lines) {
        if (lines <= 0) {
            return;
        }
        batches.addLast(new GarbageBatch(lines, WARNING_DELAY_TICKS));
    }

    public void tick() {
        for (GarbageBatch batch : batches) {
            if (batch.delayTicks > 0) {
                batch.delayTicks--;
            }
        }
        removeEmptyBatches();
    }

    /**
     * Cancellation ignores the warning delay. Batches of 3 and 4 hit by an attack of 5 leave a
     * single batch of 2, and the call returns 5. A negative attack counts as 0.
     */
    public int cancelWith(int attackLines) {
        int remainingCancel = Math.max(0, attackLines);
        int cancelled = 0;

        Iterator<GarbageBatch> iterator = batches.iterator();
        while (iterator.hasNext() && remainingCancel > 0) {
            GarbageBatch batch = iterator.next();
            int removed = Math.min(batch.lines, remainingCancel);
            batch.lines -= removed;
            remainingCancel -= removed;
            cancelled += removed;
            if (batch.lines <= 0) {
                iterator.remove();
            }
        }
        return cancelled;
    }

    public int applyReadyTo(Board board) {
        int remainingCapacity = MAX_LINES_PER_LOCK;
        int applied = 0;

        Iterator<GarbageBatch> iterator = batches.iterator();
        while (iterator.hasNext() && remainingCapacity > 0) {
            GarbageBatch batch = iterator.next();
            // Using continue rather than break lets later ready batches still apply.
            if (batch.delayTicks > 0) {
                continue;
            }

            int linesToApply = Math.min(batch.lines, remainingCapacity);
            for (int i = 0; i < linesToApply; i++) {
                board.addGarbageLine(nextHoleColumn(i));
            }

            batch.lines -= linesToApply;
            remainingCapacity -= linesToApply;
            applied += linesToApply;

            if (batch.lines <= 0) {
                iterator.remove();
            }
        }
        return applied;
    }

    // Keeps the previous hole column, occasionally moving it at the start of a batch.
    private int nextHoleColumn(int lineIndex) {
        // lineIndex restarts at 0 for every batch in each call, so a batch that is split across
        // calls gets another 1-in-4 chance to move its hole.
        if (lastHoleColumn < 0 || (lineIndex == 0 && random.nextInt(4) == 0)) {
            lastHoleColumn = random.nextInt(Board.WIDTH);
        }
        return lastHoleColumn;
    }

    public boolean hasPending() {
        return getPendingLines() > 0;
    }

    public int getPendingLines() {
        int total = 0;
        for (GarbageBatch batch : batches) {
            total += batch.lines;
        }
        return total;
    }

    public int getReadyLines() {
        int total = 0;
        for (GarbageBatch batch : batches) {
            if (batch.delayTicks <= 0) {
                total += batch.lines;
            }
        }
        return total;
    }

    public int getWarningTicksRemaining() {
        int remaining = Integer.MAX_VALUE;
        for (GarbageBatch batch : batches) {
            if (batch.lines > 0 && batch.delayTicks > 0) {
                remaining = Math.min(remaining, batch.delayTicks);
            }
        }
        // A result of 0 means the queue is empty or every batch is ready.
        return remaining == Integer.MAX_VALUE ? 0 : remaining;
    }

    private void removeEmptyBatches() {
        batches.removeIf(batch -> batch.lines <= 0);
    }
}
