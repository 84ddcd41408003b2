package com.solsalio.tetris.multiplayer;

/**
 * Holds constants only; the private constructor blocks instantiation.
 */
public final class MatchConfig {
    /** Minimum players needed to start a match. */
    public static final int MIN_PLAYERS_TO_START = 2;

    /** Maximum players in a match. */
    public static final int MAX_PLAYERS = 8;

    /** Countdown in seconds before the match starts. */
    public static final int START_COUNTDOWN_SECONDS = 15;

    private MatchConfig() {}
}
