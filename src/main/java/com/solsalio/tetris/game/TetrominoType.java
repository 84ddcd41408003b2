package com.solsalio.tetris.game;

/**
 * The seven pieces in the order of the overlay's colours. {@code cells[rotation][block]} is an
 * {x, y} offset from the piece position, y growing downward, in the SRS spawn box (4 wide for I,
 * 3 wide for J, L, S, T, Z; O sits in columns 1-2 of a 4-wide box and never changes shape).
 */
public enum TetrominoType {
    I(4, 0, 1, 1, 1, 2, 1, 3, 1),
    O(0, 1, 0, 2, 0, 1, 1, 2, 1),
    T(3, 1, 0, 0, 1, 1, 1, 2, 1),
    S(3, 1, 0, 2, 0, 0, 1, 1, 1),
    Z(3, 0, 0, 1, 0, 1, 1, 2, 1),
    J(3, 0, 0, 0, 1, 1, 1, 2, 1),
    L(3, 2, 0, 0, 1, 1, 1, 2, 1);

    public final int[][][] cells = new int[4][4][];

    /** Rotation 0 is given; each next rotation turns the previous one clockwise in a box of {@code box} cells (0: no turn). */
    TetrominoType(int box, int... spawnCells) {
        for (int block = 0; block < 4; block++) {
            cells[0][block] = new int[] {spawnCells[block * 2], spawnCells[block * 2 + 1]};
        }
        for (int rotation = 1; rotation < 4; rotation++) {
            for (int block = 0; block < 4; block++) {
                int[] previous = cells[rotation - 1][block];
                cells[rotation][block] = box == 0 ? previous.clone() : new int[] {box - 1 - previous[1], previous[0]};
            }
        }
    }
}
