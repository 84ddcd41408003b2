/*
 * Lists the input actions a player can send to the server.
 */
package com.solsalio.tetris.network;

public enum GameAction {
    MOVE_LEFT,
    MOVE_RIGHT,
    SOFT_DROP,
    HARD_DROP,
    ROTATE_CW,
    ROTATE_CCW,
    HOLD,
    REMATCH
}
