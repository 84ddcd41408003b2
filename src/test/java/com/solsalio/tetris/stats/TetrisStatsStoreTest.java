/*
 * Checks that stats files which cannot be decoded are left untouched on disk while a new match is
 * still counted in memory. Both YAML files are written into config/arlighttetris under the working
 * directory, each with a byte 0xFF inside a player name. A Sprint match is then recorded for a new
 * player in both stores. The test reads that player's game count back and compares each file with
 * the bytes it wrote. The files are deleted in finally.
 */
package com.solsalio.tetris.stats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsalio.tetris.game.GameSession;
import com.solsalio.tetris.multiplayer.TetrisGameMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Both stats files, read once per process (this class runs in its own JVM). */
class TetrisStatsStoreTest {
    private static final Path DIRECTORY = Path.of("config", "arlighttetris");

    @Test
    void aFileThatCannotBeReadIsNotOverwrittenByTheNextMatch() throws Exception {
        // Bea's block is readable; the byte 0xFF in the next name is not UTF-8.
        byte[] stats = bytes("players:\n  11111111-2222-3333-4444-555555555555:\n    name: 'Bea'\n    wins: 9\n"
                + "  99999999-2222-3333-4444-555555555555:\n    name: 'Zo", "'\n    wins: 3\n");
        byte[] modeStats = bytes("players:\n  11111111-2222-3333-4444-555555555555:\n    name: 'Bea", "'\n"
                + "    sprint:\n      games: 4\n");
        Files.createDirectories(DIRECTORY);
        // Both files are written before the first store call, because the class comment says they
        // are read only once per process.
        Files.write(DIRECTORY.resolve("stats.yml"), stats);
        Files.write(DIRECTORY.resolve("mode-stats.yml"), modeStats);
        try {
            UUID ana = UUID.randomUUID();
            GameSession session = new GameSession(7L, TetrisGameMode.SPRINT);
            session.hardDrop();
            TetrisStatsStore.recordMatch(ana, "Ana", session, true);
            TetrisModeStatsStore.record(ana, "Ana", session, false);

            // A count of 1 shows that the match was recorded in memory even though loading the
            // files failed.
            assertEquals(1, TetrisStatsStore.get(ana, "Ana").games());
            // Byte-for-byte equality shows that saving after the match did not replace the
            // unreadable file.
            assertArrayEquals(stats, Files.readAllBytes(DIRECTORY.resolve("stats.yml")));
            assertArrayEquals(modeStats, Files.readAllBytes(DIRECTORY.resolve("mode-stats.yml")));
        } finally {
            // Files.delete throws if a file is missing; here both were written above, so it only
            // fails if something removed them.
            Files.delete(DIRECTORY.resolve("stats.yml"));
            Files.delete(DIRECTORY.resolve("mode-stats.yml"));
        }
    }

    /** The two texts in UTF-8 with the undecodable byte 0xFF between them. */
    private static byte[] bytes(String before, String after) {
        byte[] head = before.getBytes(StandardCharsets.UTF_8);
        byte[] tail = after.getBytes(StandardCharsets.UTF_8);
        // Example: "ab" and "c" give four bytes, with 0xFF at index 2 between the two texts.
        byte[] all = new byte[head.length + 1 + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        all[head.length] = (byte) 0xFF;
        System.arraycopy(tail, 0, all, head.length + 1, tail.length);
        return all;
    }
}
