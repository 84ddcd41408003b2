/*
 * Stores each player's chosen mode in one static map shared by every caller. get falls back to
 * VERSUS for a null id or a player with nothing stored, and clear restores that default.
 */
package com.solsalio.tetris.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TetrisModeSelection {
    private static final Map<UUID, TetrisGameMode> SELECTED = new ConcurrentHashMap<>();

    private TetrisModeSelection() {
    }

    public static TetrisGameMode get(UUID playerId) {
        if (playerId == null) {
            return TetrisGameMode.VERSUS;
        }
        return SELECTED.getOrDefault(playerId, TetrisGameMode.VERSUS);
    }

    public static void set(UUID playerId, TetrisGameMode mode) {
        // ConcurrentHashMap rejects null keys and values, so a null id or mode is silently ignored
        // instead.
        if (playerId == null || mode == null) {
            return;
        }
        SELECTED.put(playerId, mode);
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            SELECTED.remove(playerId);
        }
    }
}
