/*
 * Defines the selectable Tetris game modes, each with a lookup id, a Spanish display label, player
 * bounds, a solo-rules flag, a time limit in seconds and a target line count. Modes that use
 * neither limit leave both at 0. fromId turns free-form text into a mode, accepting each id plus a
 * few aliases.
 */
package com.solsalio.tetris.multiplayer;

import java.util.Locale;

public enum TetrisGameMode {
    /**
     * VERSUS is the only mode that needs at least two players and has solo rules off.
     */
    VERSUS("versus", "Competitivo", 2, 8, false, 0, 0),
    SPRINT("sprint", "Sprint 40L", 1, 8, true, 0, 40),
    /**
     * The 120 is timeLimitSeconds, matching the two minutes in the label, while SPRINT instead
     * sets targetLines to 40.
     */
    ULTRA("ultra", "Ultra 2:00", 1, 8, true, 120, 0),
    MARATHON("marathon", "Maratón", 1, 8, true, 0, 0),
    CHAOS("chaos", "Caos", 1, 8, true, 0, 0);

    private final String id;
    private final String displayName;
    private final int minPlayers;
    private final int maxPlayers;
    private final boolean soloRules;
    private final int timeLimitSeconds;
    private final int targetLines;

    TetrisGameMode(String id, String displayName, int minPlayers, int maxPlayers,
                   boolean soloRules, int timeLimitSeconds, int targetLines) {
        this.id = id;
        this.displayName = displayName;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.soloRules = soloRules;
        this.timeLimitSeconds = timeLimitSeconds;
        this.targetLines = targetLines;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public int minPlayers() { return minPlayers; }
    public int maxPlayers() { return maxPlayers; }
    public int timeLimitSeconds() { return timeLimitSeconds; }
    public int targetLines() { return targetLines; }
    public boolean isSolo() { return soloRules; }
    public boolean isVersus() { return this == VERSUS; }
    public boolean isChaos() { return this == CHAOS; }

    /**
     * The input is trimmed and lowercased with Locale.ROOT, so " Sprint " resolves to SPRINT.
     * Aliases are tried only after no id matched, and null or unrecognised input returns null,
     * which callers must handle.
     */
    public static TetrisGameMode fromId(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (TetrisGameMode mode : values()) {
            if (mode.id.equals(normalized)) {
                return mode;
            }
        }
        if (normalized.equals("competitivo") || normalized.equals("multi")) {
            return VERSUS;
        }
        // Lowercasing keeps the accent, so both the plain and the accented spelling are listed.
        if (normalized.equals("maraton") || normalized.equals("maratón")) {
            return MARATHON;
        }
        return null;
    }
}
