/*
 * Keeps four client toggles (sounds, animations, effects, tips) as static flags that are read
 * lazily from a properties file under the working directory's config folder on the first getter or
 * toggle call. Each toggle flips one flag and then rewrites the whole file with all four keys.
 * Read and write errors are swallowed, so a missing file leaves every flag at true.
 */
package com.solsalio.tetris.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class TetrisClientPreferences {
    private static final Path FILE = Path.of(System.getProperty("user.dir"), "config", "arlighttetris-client.properties");

    private static boolean loaded;
    private static boolean sounds = true;
    private static boolean animations = true;
    private static boolean effects = true;
    private static boolean tips = true;

    private TetrisClientPreferences() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a failed read is never retried and the defaults stay
        // in effect for the rest of the session.
        loaded = true;
        Properties p = new Properties();
        if (Files.isRegularFile(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                p.load(in);
            } catch (IOException ignored) {
            }
        }
        // A key missing from the file falls back to true, and any stored value other than "true"
        // (in any letter case) reads as false.
        sounds = bool(p, "sonidos", true);
        animations = bool(p, "animaciones", true);
        effects = bool(p, "efectos", true);
        tips = bool(p, "consejos", true);
    }

    public static boolean sounds() { load(); return sounds; }
    public static boolean animations() { load(); return animations; }
    public static boolean effects() { load(); return effects; }
    public static boolean tips() { load(); return tips; }

    /**
     * After the flip, save writes all four current values, so the file always holds a complete set
     * of keys.
     */
    public static void toggleSounds() { load(); sounds = !sounds; save(); }
    public static void toggleAnimations() { load(); animations = !animations; save(); }
    public static void toggleEffects() { load(); effects = !effects; save(); }
    public static void toggleTips() { load(); tips = !tips; save(); }

    private static boolean bool(Properties p, String key, boolean fallback) {
        return Boolean.parseBoolean(p.getProperty(key, Boolean.toString(fallback)));
    }

    private static synchronized void save() {
        Properties p = new Properties();
        p.setProperty("sonidos", Boolean.toString(sounds));
        p.setProperty("animaciones", Boolean.toString(animations));
        p.setProperty("efectos", Boolean.toString(effects));
        p.setProperty("consejos", Boolean.toString(tips));
        try {
            // The config folder is created first so the very first save works on a fresh install.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                p.store(out, "Preferencias de SolsalioTetris");
            }
        } catch (IOException ignored) {
        }
    }
}
