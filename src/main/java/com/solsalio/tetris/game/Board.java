package com.solsalio.tetris.game;

/**
 * The playfield: 10 columns by 24 rows, rows 0-3 being the hidden spawn rows. A cell holds 0 when
 * empty, otherwise a piece ordinal + 1 (1-7); garbage cells use one of those values too, because
 * the HUD indexes its seven colours with the cell value.
 */
public final class Board {
    public static final int WIDTH = 10;
    public static final int HEIGHT = 24;
    /** Garbage shows in the Z piece's red. */
    static final int GARBAGE_CELL = TetrominoType.Z.ordinal() + 1;

    private final byte[] cells = new byte[WIDTH * HEIGHT];

    int get(int x, int y) {
        return cells[y * WIDTH + x];
    }

    void set(int x, int y, int value) {
        cells[y * WIDTH + x] = (byte) value;
    }

    /** Outside the field (walls, floor, above row 0) counts as blocked. */
    boolean isBlocked(int x, int y) {
        return x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT || get(x, y) != 0;
    }

    /** Removes every full row, dropping the rows above it; returns how many were removed. */
    int clearFullRows() {
        int target = HEIGHT - 1;
        for (int y = HEIGHT - 1; y >= 0; y--) {
            if (!isRowFull(y)) {
                System.arraycopy(cells, y * WIDTH, cells, target * WIDTH, WIDTH);
                target--;
            }
        }
        int cleared = target + 1;
        java.util.Arrays.fill(cells, 0, cleared * WIDTH, (byte) 0);
        return cleared;
    }

    private boolean isRowFull(int y) {
        for (int x = 0; x < WIDTH; x++) {
            if (get(x, y) == 0) {
                return false;
            }
        }
        return true;
    }

    boolean isEmpty() {
        for (byte cell : cells) {
            if (cell != 0) {
                return false;
            }
        }
        return true;
    }

    /** Pushes the whole stack up one row (the top row is lost) and fills the bottom row but for the hole. */
    public void addGarbageLine(int holeColumn) {
        System.arraycopy(cells, WIDTH, cells, 0, (HEIGHT - 1) * WIDTH);
        for (int x = 0; x < WIDTH; x++) {
            set(x, HEIGHT - 1, x == holeColumn ? 0 : GARBAGE_CELL);
        }
    }

    /** A copy of the grid, index y * 10 + x. */
    byte[] toBytes() {
        return cells.clone();
    }
}
