/*
 * Holds one player's overall game count, wins, podium finishes, personal bests, and a rating with
 * its peak. record folds in one finished session: counters go up, bests are kept as running
 * maxima, and a ranked versus game also moves the rating by placement. load restores stored
 * values, clamping them to zero and giving a missing rating the starting value. rankName maps a
 * rating to a tier name.
 */
package com.solsalio.tetris.stats;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.util.PlayerIdentity;

public final class TetrisPlayerStats {
    private String lastName;

    private int games;
    private int wins;
    private int topThree;
    private int bestScore;
    private int bestLines;
    private int bestLevel;
    private int bestTimeSeconds;
    private int bestCombo;
    private int bestPpsHundredths;
    private int bestApmHundredths;

    /**
     * New players start at 1000, which rankName reports as the lowest tier.
     */
    private int rating = 1000;
    private int bestRating = 1000;

    public TetrisPlayerStats(String lastName) {
        this.lastName = PlayerIdentity.safeName(lastName);
    }

    public String lastName() { return lastName; }
    public int games() { return games; }
    public int wins() { return wins; }
    public int topThree() { return topThree; }
    public int bestScore() { return bestScore; }
    public int bestLines() { return bestLines; }
    public int bestLevel() { return bestLevel; }
    public int bestTimeSeconds() { return bestTimeSeconds; }
    public int bestCombo() { return bestCombo; }
    public int bestPpsHundredths() { return bestPpsHundredths; }
    public int bestApmHundredths() { return bestApmHundredths; }
    public int rating() { return rating; }
    public int bestRating() { return bestRating; }
    public String rankName() { return rankName(rating); }

    public void record(String name, boolean won, int placement, int playerCount, boolean rankedVersus, GameSession session) {
        this.lastName = PlayerIdentity.safeName(name);
        games++;
        if (won) wins++;
        // Only placements 1 to 3 count; 0 or a negative placement is treated as unplaced.
        if (placement > 0 && placement <= 3) topThree++;

        bestScore = Math.max(bestScore, session.getScore());
        bestLines = Math.max(bestLines, session.getLinesCleared());
        bestLevel = Math.max(bestLevel, session.getLevel());
        // Unlike the per-mode SPRINT store, this keeps the longest time, not the fastest.
        bestTimeSeconds = Math.max(bestTimeSeconds, session.getElapsedSeconds());
        bestCombo = Math.max(bestCombo, session.getMaxCombo());
        bestPpsHundredths = Math.max(bestPpsHundredths, session.getPpsHundredths());
        bestApmHundredths = Math.max(bestApmHundredths, session.getApmHundredths());

        if (rankedVersus && playerCount >= 2 && placement > 0) {
            // Placement scaled to 0..1 (1 = first); mid placement gives no change, winners gain at least 18.
            double performance = (double) (playerCount - placement) / (playerCount - 1);
            // Example with 4 players: 1st gives performance 1.0 and +24, 2nd gives 2/3 and +8, 3rd
            // gives 1/3 and -8, 4th gives 0 and -24.
            int delta = (int) Math.round((performance - 0.5) * 48.0);
            if (won) {
                // A winner who did not place first, and so would get less, is raised to +18.
                delta = Math.max(delta, 18);
            }
            // The rating is floored at 0, and the peak only ever goes up.
            rating = Math.max(0, rating + delta);
            bestRating = Math.max(bestRating, rating);
        }
    }

    /**
     * Package-private so only code in this package can restore saved values.
     */
    void load(String name, int games, int wins, int topThree, int bestScore, int bestLines, int bestLevel,
              int bestTimeSeconds, int bestCombo, int bestPpsHundredths, int bestApmHundredths,
              int rating, int bestRating) {
        this.lastName = PlayerIdentity.safeName(name);
        this.games = Math.max(0, games);
        this.wins = Math.max(0, wins);
        this.topThree = Math.max(0, topThree);
        this.bestScore = Math.max(0, bestScore);
        this.bestLines = Math.max(0, bestLines);
        this.bestLevel = Math.max(0, bestLevel);
        this.bestTimeSeconds = Math.max(0, bestTimeSeconds);
        this.bestCombo = Math.max(0, bestCombo);
        this.bestPpsHundredths = Math.max(0, bestPpsHundredths);
        this.bestApmHundredths = Math.max(0, bestApmHundredths);
        // A stored rating of 0 or less becomes 1000. The peak is never below the current rating:
        // rating 1200 with a stored peak of 900 gives a peak of 1200.
        this.rating = Math.max(0, rating <= 0 ? 1000 : rating);
        this.bestRating = Math.max(this.rating, bestRating <= 0 ? this.rating : bestRating);
    }

    /**
     * The thresholds are exclusive upper bounds: 1099 is Bronce, 1100 is Plata, 1549 is Platino,
     * and 1750 or more is Maestro.
     */
    public static String rankName(int rating) {
        if (rating < 1100) return "Bronce";
        if (rating < 1250) return "Plata";
        if (rating < 1400) return "Oro";
        if (rating < 1550) return "Platino";
        if (rating < 1750) return "Diamante";
        return "Maestro";
    }
}
