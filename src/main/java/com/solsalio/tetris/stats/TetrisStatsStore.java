/*
 * Keeps per-player Tetris statistics in a static map keyed by UUID and persists them to
 * config/arlighttetris/stats.yml, using a small indented "key: value" format that load() parses
 * line by line and save() rewrites in full. get, recordMatch and the leaderboard methods reach
 * load() first, so the file is read lazily the first time the store is used; save() only marks the
 * store loaded. recordMatch updates one player's TetrisPlayerStats in place and then saves the
 * whole map. The top* methods rank the map, returning either name/value pairs or rows that also
 * carry the UUID. All public methods are synchronized on the class, so the map and both flags are
 * only touched under that lock.
 */
package com.solsalio.tetris.stats;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.util.PlayerIdentity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TetrisStatsStore {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    private static final Path DIRECTORY = Path.of("config").resolve("arlighttetris");
    private static final Path FILE = DIRECTORY.resolve("stats.yml");
    /**
     * LinkedHashMap keeps insertion order, so save() writes players in the order they were loaded
     * or first seen. Because sorting an ordered stream is stable, players still tied after the
     * leaderboard comparator and name keep this order.
     */
    private static final Map<UUID, TetrisPlayerStats> PLAYERS = new LinkedHashMap<>();
    /**
     * Set by load() or markLoaded() and never cleared, so the file is parsed at most once.
     */
    private static boolean loaded;
    // Set when stats.yml could not be read: save() then leaves the file as it is, so the players it
    // holds are not overwritten by a partial store.
    private static boolean readFailed;

    private TetrisStatsStore() {
    }

    /**
     * Leaderboard row for display only: the UUID is dropped.
     */
    public record TopEntry(String name, int value) {
    }

    /**
     * Leaderboard row that keeps the UUID next to the name and the ranked value.
     */
    public record RankedPlayer(UUID playerId, String name, int value) {
    }

    /**
     * Runs at most once per process. The flag is set before reading, so a failed read is not
     * retried, and players parsed before the error stay in memory but are never saved.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        PLAYERS.clear();

        // With no file yet, the empty map is saved, which creates the directory and a file holding
        // only the header comment and "players:".
        if (!Files.exists(FILE)) {
            save();
            return;
        }

        try {
            List<String> lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            // Parse state for the block being read: current is its UUID, and the other locals
            // collect its fields. A key missing from the block keeps these defaults: the default
            // name, counters at 0 and both ratings at 1000.
            UUID current = null;
            String name = "Jugador";
            int games = 0;
            int wins = 0;
            int topThree = 0;
            int bestScore = 0;
            int bestLines = 0;
            int bestLevel = 0;
            int bestTime = 0;
            int bestCombo = 0;
            int bestPps = 0;
            int bestApm = 0;
            int rating = 1000;
            int bestRating = 1000;

            for (String raw : lines) {
                // Skips blank lines, comment lines and the top-level "players:" key.
                if (raw.isBlank() || raw.stripLeading().startsWith("#") || raw.trim().equals("players:")) {
                    continue;
                }

                int spaces = leadingSpaces(raw);
                String line = raw.trim();
                // A line indented exactly two spaces and ending in a colon starts a new player
                // block, matching save()'s "  <uuid>:". The previous block is stored before the
                // locals are reset.
                if (spaces == 2 && line.endsWith(":")) {
                    if (current != null) {
                        putLoaded(current, name, games, wins, topThree, bestScore, bestLines, bestLevel,
                                bestTime, bestCombo, bestPps, bestApm, rating, bestRating);
                    }
                    // An invalid UUID gives null. Its field lines are then skipped by the check
                    // below, and putLoaded would ignore it anyway.
                    current = parseUuid(line.substring(0, line.length() - 1).trim());
                    name = "Jugador";
                    games = wins = topThree = bestScore = bestLines = bestLevel = bestTime = 0;
                    bestCombo = bestPps = bestApm = 0;
                    rating = bestRating = 1000;
                    continue;
                }

                // Field lines count only with at least four spaces of indent and under a valid
                // header; anything before the first header is ignored.
                if (current == null || spaces < 4) {
                    continue;
                }

                // Splits at the first colon, so "name: 'a:b'" gives key "name" and value "'a:b'".
                // A separator of -1 (no colon) or 0 (leading colon) rejects the line.
                int separator = line.indexOf(':');
                if (separator <= 0) {
                    continue;
                }
                String key = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                // Unknown keys match no case and are ignored; a repeated key keeps its last value.
                switch (key) {
                    case "name" -> name = unquote(value);
                    case "games" -> games = parseInt(value);
                    case "wins" -> wins = parseInt(value);
                    case "top-three" -> topThree = parseInt(value);
                    case "best-score" -> bestScore = parseInt(value);
                    case "best-lines" -> bestLines = parseInt(value);
                    case "best-level" -> bestLevel = parseInt(value);
                    case "best-time-seconds" -> bestTime = parseInt(value);
                    case "best-combo" -> bestCombo = parseInt(value);
                    case "best-pps-hundredths" -> bestPps = parseInt(value);
                    case "best-apm-hundredths" -> bestApm = parseInt(value);
                    case "rating" -> rating = parseInt(value);
                    case "best-rating" -> bestRating = parseInt(value);
                }
            }

            // The last block has no following header to store it, so it is stored here.
            if (current != null) {
                putLoaded(current, name, games, wins, topThree, bestScore, bestLines, bestLevel,
                        bestTime, bestCombo, bestPps, bestApm, rating, bestRating);
            }
        } catch (Exception exception) {
            readFailed = true;
            LOGGER.log(Level.WARNING, "No se pudo leer stats.yml de SolsalioTetris", exception);
        }
    }

    /**
     * Returns the live stats object, creating one with a sanitized name on first sight. A new
     * entry reaches the file only on the next save().
     */
    public static synchronized TetrisPlayerStats get(UUID playerId, String currentName) {
        load();
        return PLAYERS.computeIfAbsent(playerId, ignored -> new TetrisPlayerStats(PlayerIdentity.safeName(currentName)));
    }

    public static synchronized void recordMatch(UUID playerId, String playerName, GameSession session,
                                                boolean won, int placement, int playerCount, boolean rankedVersus) {
        // With a null id or session nothing is recorded and nothing is saved.
        if (playerId == null || session == null) {
            return;
        }
        TetrisPlayerStats stats = get(playerId, playerName);
        stats.record(playerName, won, placement, playerCount, rankedVersus, session);
        // Every recorded match rewrites the whole file while holding the class lock.
        save();
    }

    /**
     * Solo form: placement 1 if won, else 0, one player, not ranked.
     */
    public static synchronized void recordMatch(UUID playerId, String playerName, GameSession session, boolean won) {
        recordMatch(playerId, playerName, session, won, won ? 1 : 0, 1, false);
    }

    public static synchronized List<TopEntry> topScores(int limit) {
        return topEntries(limit, Comparator.comparingInt(TetrisPlayerStats::bestScore).reversed(),
                TetrisPlayerStats::bestScore);
    }

    public static synchronized List<TopEntry> topLines(int limit) {
        return topEntries(limit, Comparator.comparingInt(TetrisPlayerStats::bestLines).reversed(),
                TetrisPlayerStats::bestLines);
    }

    /**
     * Equal win counts are ordered by higher best score, and topPlayers then breaks any remaining
     * tie by name.
     */
    public static synchronized List<TopEntry> topWins(int limit) {
        return topEntries(limit,
                Comparator.comparingInt(TetrisPlayerStats::wins).reversed()
                        .thenComparing(Comparator.comparingInt(TetrisPlayerStats::bestScore).reversed()),
                TetrisPlayerStats::wins);
    }

    public static synchronized List<TopEntry> topRating(int limit) {
        return topEntries(limit, Comparator.comparingInt(TetrisPlayerStats::rating).reversed(),
                TetrisPlayerStats::rating);
    }

    public static synchronized List<RankedPlayer> topScorePlayers(int limit) {
        return topPlayers(limit, Comparator.comparingInt(TetrisPlayerStats::bestScore).reversed(),
                TetrisPlayerStats::bestScore);
    }

    public static synchronized List<RankedPlayer> topLinePlayers(int limit) {
        return topPlayers(limit, Comparator.comparingInt(TetrisPlayerStats::bestLines).reversed(),
                TetrisPlayerStats::bestLines);
    }

    public static synchronized List<RankedPlayer> topWinPlayers(int limit) {
        return topPlayers(limit,
                Comparator.comparingInt(TetrisPlayerStats::wins).reversed()
                        .thenComparing(Comparator.comparingInt(TetrisPlayerStats::bestScore).reversed()),
                TetrisPlayerStats::wins);
    }

    public static synchronized List<RankedPlayer> topRatingPlayers(int limit) {
        return topPlayers(limit, Comparator.comparingInt(TetrisPlayerStats::rating).reversed(),
                TetrisPlayerStats::rating);
    }

    /**
     * Same ranking as topPlayers, with each row reduced to name and value.
     */
    private static List<TopEntry> topEntries(int limit, Comparator<TetrisPlayerStats> comparator,
                                             ToIntFunction<TetrisPlayerStats> value) {
        return topPlayers(limit, comparator, value).stream()
                .map(player -> new TopEntry(player.name(), player.value()))
                .toList();
    }

    /**
     * Not synchronized itself, but only reached through synchronized methods, so it reads the map
     * under the class lock. Players whose ranked value is 0 are left out. The rest are sorted by
     * the comparator, then by name ignoring case. A negative limit becomes 0 and gives an empty
     * list. Example: with best scores alice 500, Bob 0 and carl 500, Bob is dropped, and alice
     * comes before carl by name.
     */
    private static List<RankedPlayer> topPlayers(int limit, Comparator<TetrisPlayerStats> comparator,
                                                 ToIntFunction<TetrisPlayerStats> value) {
        load();
        return PLAYERS.entrySet().stream()
                .filter(entry -> value.applyAsInt(entry.getValue()) > 0)
                .sorted(Map.Entry.comparingByValue(comparator.thenComparing(TetrisPlayerStats::lastName,
                        String.CASE_INSENSITIVE_ORDER)))
                .limit(Math.max(0, limit))
                .map(entry -> new RankedPlayer(entry.getKey(), entry.getValue().lastName(),
                        value.applyAsInt(entry.getValue())))
                .toList();
    }

    /**
     * Builds the entire file in memory and then writes it over the old one. Names are
     * single-quoted, with any inner quote doubled by escape(), and unquote() reverses this on
     * load.
     */
    public static synchronized void save() {
        markLoaded();
        if (readFailed) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# SolsalioTetris - estadísticas persistentes por UUID");
        lines.add("players:");
        for (Map.Entry<UUID, TetrisPlayerStats> entry : PLAYERS.entrySet()) {
            TetrisPlayerStats stats = entry.getValue();
            lines.add("  " + entry.getKey() + ":");
            lines.add("    name: '" + escape(stats.lastName()) + "'");
            lines.add("    games: " + stats.games());
            lines.add("    wins: " + stats.wins());
            lines.add("    top-three: " + stats.topThree());
            lines.add("    best-score: " + stats.bestScore());
            lines.add("    best-lines: " + stats.bestLines());
            lines.add("    best-level: " + stats.bestLevel());
            lines.add("    best-time-seconds: " + stats.bestTimeSeconds());
            lines.add("    best-combo: " + stats.bestCombo());
            lines.add("    best-pps-hundredths: " + stats.bestPpsHundredths());
            lines.add("    best-apm-hundredths: " + stats.bestApmHundredths());
            lines.add("    rating: " + stats.rating());
            lines.add("    best-rating: " + stats.bestRating());
        }
        try {
            // Creates the folder on the first save when it does not exist yet.
            Files.createDirectories(DIRECTORY);
            Files.write(FILE, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // A failed write is only logged; the in-memory data stays, and the next save() tries
            // again.
            LOGGER.log(Level.WARNING, "No se pudo guardar stats.yml de SolsalioTetris", exception);
        }
    }

    // Marks the store as loaded without reading the file, so saving never reloads over in-memory data.
    private static void markLoaded() {
        if (!loaded) {
            loaded = true;
        }
    }

    /**
     * A null id, from an invalid header, drops the whole block.
     */
    private static void putLoaded(UUID id, String name, int games, int wins, int topThree,
                                  int score, int lines, int level, int time, int combo,
                                  int pps, int apm, int rating, int bestRating) {
        if (id == null) {
            return;
        }
        TetrisPlayerStats stats = new TetrisPlayerStats(name);
        stats.load(name, games, wins, topThree, score, lines, level, time, combo, pps, apm, rating, bestRating);
        PLAYERS.put(id, stats);
    }

    /**
     * Returns null instead of throwing, so one bad header does not end the load.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Negative values clamp to 0, and malformed or out-of-int-range text becomes 0, e.g. "-5" → 0,
     * "abc" → 0, "99999999999" → 0.
     */
    private static int parseInt(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Counts only ' ', so a tab-indented line has 0 spaces and matches neither a header nor a
     * field.
     */
    private static int leadingSpaces(String value) {
        int count = 0;
        while (count < value.length() && value.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static String escape(String value) {
        return value.replace("'", "''");
    }

    /**
     * Strips one pair of outer quotes and undoes the doubling, then sanitizes. Example:
     * "'O''Neil'" → "O'Neil" → safeName gives "ONeil", so loaded names only ever hold letters,
     * digits or underscores.
     */
    private static String unquote(String value) {
        String clean = value.trim();
        if (clean.length() >= 2 && clean.startsWith("'") && clean.endsWith("'")) {
            clean = clean.substring(1, clean.length() - 1).replace("''", "'");
        }
        return PlayerIdentity.safeName(clean);
    }
}
