/*
 * Keeps each player's statistics per game mode in memory and mirrors them to a small
 * indentation-based text file. Every public method is synchronized and works on the shared PLAYERS
 * map. get, top and save all rely on load having filled that map first, and load reads the file at
 * most once per process. record updates one mode's counters and bests, then rewrites the file
 * through save. top ranks players for a mode by a metric chosen per mode. In the file a player
 * UUID sits at two spaces of indent, the name and mode ids at four, and stat key/value pairs at
 * six.
 */
package com.solsalio.tetris.stats;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.TetrisGameMode;
import com.solsalio.tetris.util.PlayerIdentity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TetrisModeStatsStore {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    private static final Path FILE = Path.of("config", "arlighttetris", "mode-stats.yml");

    /**
     * Insertion order is kept, so players are written back in the order they were read or first
     * seen.
     */
    private static final Map<UUID, PlayerModes> PLAYERS = new LinkedHashMap<>();
    private static boolean loaded;
    // Set when the file could not be read: save() then leaves it as it is, so the players it holds
    // are not overwritten by a partial store.
    private static boolean readFailed;

    private TetrisModeStatsStore() {
    }

    public record RankedModePlayer(UUID playerId, String name, int value) {
    }

    /**
     * Only the enclosing class changes these fields; callers get read-only getters.
     * bestTimeSeconds is the fastest completed run for SPRINT and the longest game for every other
     * mode.
     */
    public static final class ModeStats {
        private int games;
        private int completions;
        private int bestScore;
        private int bestLines;
        private int bestLevel;
        private int bestTimeSeconds;

        public int games() { return games; }
        public int completions() { return completions; }
        public int bestScore() { return bestScore; }
        public int bestLines() { return bestLines; }
        public int bestLevel() { return bestLevel; }
        public int bestTimeSeconds() { return bestTimeSeconds; }
    }

    private static final class PlayerModes {
        private String name;
        private final EnumMap<TetrisGameMode, ModeStats> modes = new EnumMap<>(TetrisGameMode.class);

        private PlayerModes(String name) {
            this.name = safeName(name);
        }

        /**
         * Creates an empty entry on first access, so reading a mode through this method also adds
         * that mode to the player.
         */
        private ModeStats mode(TetrisGameMode mode) {
            return modes.computeIfAbsent(mode, ignored -> new ModeStats());
        }
    }

    public static synchronized ModeStats get(UUID playerId, String name, TetrisGameMode mode) {
        load();
        // An unknown UUID is registered with zero stats, and the stored name is replaced with the
        // latest name on every call.
        PlayerModes player = PLAYERS.computeIfAbsent(playerId, ignored -> new PlayerModes(name));
        player.name = PlayerIdentity.safeName(name);
        return player.mode(mode);
    }

    public static synchronized void record(UUID playerId, String name, GameSession session, boolean completed) {
        if (playerId == null || session == null) {
            return;
        }
        TetrisGameMode mode = session.getGameMode();
        // Goes through get, so the file is loaded first and a first-time player is created.
        ModeStats stats = get(playerId, name, mode);
        stats.games++;
        if (completed) {
            stats.completions++;
        }
        stats.bestScore = Math.max(stats.bestScore, session.getScore());
        stats.bestLines = Math.max(stats.bestLines, session.getLinesCleared());
        stats.bestLevel = Math.max(stats.bestLevel, session.getLevel());
        int time = session.getElapsedSeconds();
        // Example: a SPRINT best of 95 s and a completed run of 80 s gives 80; an unfinished run
        // or a 0 s time leaves 95 unchanged. In other modes a 300 s game raises a best of 200 to
        // 300.
        if (mode == TetrisGameMode.SPRINT && completed && time > 0) {
            stats.bestTimeSeconds = stats.bestTimeSeconds <= 0 ? time : Math.min(stats.bestTimeSeconds, time);
        } else if (mode != TetrisGameMode.SPRINT) {
            stats.bestTimeSeconds = Math.max(stats.bestTimeSeconds, time);
        }
        // The whole file is rewritten after every recorded game.
        save();
    }

    /**
     * Ranks by fastest time for SPRINT, completions for VERSUS, best level for MARATHON and best
     * score otherwise. Ties are broken by name, ignoring case. A negative limit yields an empty
     * list.
     */
    public static synchronized List<RankedModePlayer> top(TetrisGameMode mode, int limit) {
        load();
        Comparator<Map.Entry<UUID, PlayerModes>> comparator;
        ToIntFunction<PlayerModes> value;
        if (mode == TetrisGameMode.SPRINT) {
            value = player -> player.mode(mode).bestTimeSeconds;
            // Lowest time first; players without a time go last.
            comparator = Comparator.comparingInt(entry -> {
                int v = value.applyAsInt(entry.getValue());
                return v <= 0 ? Integer.MAX_VALUE : v;
            });
        } else if (mode == TetrisGameMode.VERSUS) {
            value = player -> player.mode(mode).completions;
            comparator = Comparator.comparingInt((Map.Entry<UUID, PlayerModes> entry) -> value.applyAsInt(entry.getValue())).reversed();
        } else if (mode == TetrisGameMode.MARATHON) {
            value = player -> player.mode(mode).bestLevel;
            comparator = Comparator.comparingInt((Map.Entry<UUID, PlayerModes> entry) -> value.applyAsInt(entry.getValue())).reversed();
        } else {
            value = player -> player.mode(mode).bestScore;
            comparator = Comparator.comparingInt((Map.Entry<UUID, PlayerModes> entry) -> value.applyAsInt(entry.getValue())).reversed();
        }
        // Players whose metric is 0 or less are dropped. Evaluating the metric through mode() also
        // adds an empty entry for this mode to every player.
        return PLAYERS.entrySet().stream()
                .filter(entry -> value.applyAsInt(entry.getValue()) > 0)
                .sorted(comparator.thenComparing(entry -> entry.getValue().name, String.CASE_INSENSITIVE_ORDER))
                .limit(Math.max(0, limit))
                .map(entry -> new RankedModePlayer(entry.getKey(), entry.getValue().name, value.applyAsInt(entry.getValue())))
                .toList();
    }

    /**
     * Runs once per process because loaded is set before reading. A missing file, or a read that
     * fails, is not retried. A failure partway through keeps the players parsed so far, unsaved.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so an exception or a missing file still stops later calls from
        // reading again.
        loaded = true;
        // The map is emptied, so anything stored before the first load is dropped.
        PLAYERS.clear();
        if (!Files.exists(FILE)) {
            return;
        }
        try {
            UUID currentId = null;
            PlayerModes current = null;
            TetrisGameMode currentMode = null;
            for (String raw : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                // Blank lines, # comments and the top-level players: header carry no data.
                if (raw.isBlank() || raw.stripLeading().startsWith("#") || raw.trim().equals("players:")) {
                    continue;
                }
                int indent = spaces(raw);
                String line = raw.trim();
                // A line with two spaces of indent ending in a colon starts a player. An
                // unparsable UUID clears current, so the lines under it are skipped until the next
                // valid header.
                if (indent == 2 && line.endsWith(":")) {
                    try {
                        currentId = UUID.fromString(line.substring(0, line.length() - 1));
                    } catch (IllegalArgumentException ignored) {
                        currentId = null;
                    }
                    // The player keeps the placeholder name until a name: line is read.
                    current = currentId == null ? null : new PlayerModes("Jugador");
                    if (currentId != null) {
                        PLAYERS.put(currentId, current);
                    }
                    currentMode = null;
                    continue;
                }
                if (current == null) {
                    continue;
                }
                if (indent == 4 && line.startsWith("name:")) {
                    current.name = unquote(line.substring(5).trim());
                } else if (indent == 4 && line.endsWith(":")) {
                    // A mode header resets which stats the following six-space lines fill; if
                    // fromId gives null, those lines are skipped.
                    currentMode = TetrisGameMode.fromId(line.substring(0, line.length() - 1));
                } else if (indent == 6 && currentMode != null) {
                    int colon = line.indexOf(':');
                    // A line with no key before its colon is ignored.
                    if (colon <= 0) continue;
                    String key = line.substring(0, colon);
                    // Negative or non-numeric values are stored as 0.
                    int value = parseInt(line.substring(colon + 1).trim());
                    ModeStats stats = current.mode(currentMode);
                    switch (key) {
                        case "games" -> stats.games = value;
                        case "completions" -> stats.completions = value;
                        case "best-score" -> stats.bestScore = value;
                        case "best-lines" -> stats.bestLines = value;
                        case "best-level" -> stats.bestLevel = value;
                        case "best-time-seconds" -> stats.bestTimeSeconds = value;
                        // Unknown keys are ignored, so extra fields in the file do not stop
                        // parsing.
                        default -> {}
                    }
                }
            }
        } catch (Exception exception) {
            readFailed = true;
            LOGGER.log(Level.WARNING, "No se pudo leer mode-stats.yml", exception);
        }
    }

    /**
     * Rewrites the whole file on each call, and record() calls it after every game. A write
     * failure is only logged, and the in-memory data stays as it is. After a failed read nothing
     * is written.
     */
    public static synchronized void save() {
        if (readFailed) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# SolsalioTetris - estadísticas separadas por modo");
        lines.add("players:");
        for (Map.Entry<UUID, PlayerModes> entry : PLAYERS.entrySet()) {
            lines.add("  " + entry.getKey() + ":");
            // Single quotes are doubled to escape them, which unquote reverses on load.
            lines.add("    name: '" + entry.getValue().name.replace("'", "''") + "'");
            // Every mode is written for every player, with zeros for modes never played, because
            // mode() creates the missing entries.
            for (TetrisGameMode mode : TetrisGameMode.values()) {
                ModeStats stats = entry.getValue().mode(mode);
                lines.add("    " + mode.id() + ":");
                lines.add("      games: " + stats.games);
                lines.add("      completions: " + stats.completions);
                lines.add("      best-score: " + stats.bestScore);
                lines.add("      best-lines: " + stats.bestLines);
                lines.add("      best-level: " + stats.bestLevel);
                lines.add("      best-time-seconds: " + stats.bestTimeSeconds);
            }
        }
        try {
            // Creates the config directory on first save, so the write does not fail on a fresh
            // install.
            Files.createDirectories(FILE.getParent());
            Files.write(FILE, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.log(Level.WARNING, "No se pudo guardar mode-stats.yml", exception);
        }
    }

    /**
     * Counts leading space characters only; a tab-indented line gets a smaller count and will not
     * match the 2/4/6 levels.
     */
    private static int spaces(String value) {
        int i = 0;
        while (i < value.length() && value.charAt(i) == ' ') i++;
        return i;
    }

    /**
     * Example: "-5" gives 0 and "abc" gives 0, so stored counts are never negative.
     */
    private static int parseInt(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String safeName(String name) {
        return PlayerIdentity.safeName(name);
    }

    /**
     * Example: 'it''s' becomes it's. Text without surrounding quotes is kept as is, and the result
     * always passes through safeName.
     */
    private static String unquote(String value) {
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1).replace("''", "'");
        }
        return safeName(text);
    }
}
