/*
 * Turns raw player text into a display name of 1 to 16 letters, digits or underscores, or returns
 * the default name when nothing usable is left.
 */
package com.solsalio.tetris.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Normaliza nombres para no mostrar serializaciones de GameProfile. */
public final class PlayerIdentity {
    private static final Pattern PROFILE_NAME = Pattern.compile(
            "(?:name=|name:)[\\s'\\\"]*([A-Za-z0-9_]{1,16})");
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private PlayerIdentity() {
    }

    public static String safeName(String raw) {
        if (raw == null) {
            return "Jugador";
        }
        String clean = raw.strip();
        if (clean.isEmpty()) {
            return "Jugador";
        }
        // Plain text is kept if it is already valid; otherwise its other characters are removed
        // and the result is cut to 16 characters, e.g. "Steve-01!" → "Steve01".
        if (!clean.contains("GameProfile[") && !clean.contains("properties=") && !clean.contains("Property[")) {
            return VALID_NAME.matcher(clean).matches() ? clean
                    : clean.replaceAll("[^A-Za-z0-9_]", "").isEmpty() ? "Jugador"
                    : clean.replaceAll("[^A-Za-z0-9_]", "").substring(0,
                    Math.min(16, clean.replaceAll("[^A-Za-z0-9_]", "").length()));
        }
        // Profile dumps yield the first value after "name=" or "name:", skipping spaces and
        // quotes.
        Matcher matcher = PROFILE_NAME.matcher(clean);
        return matcher.find() ? matcher.group(1) : "Jugador";
    }
}
