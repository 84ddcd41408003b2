/*
 * Holds no members; its private constructor prevents creating instances.
 */
package com.solsalio.tetris.world;

public final class TetrisArenaProtection {
    private TetrisArenaProtection() {
    }
}
