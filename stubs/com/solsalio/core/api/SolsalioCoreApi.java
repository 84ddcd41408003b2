// Stand-in for SolsalioCore's API (not the real mod): minigame sessions, start/win counts and the way back to the general lobby.
package com.solsalio.core.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class SolsalioCoreApi {
    private static final Map<UUID, String> OPEN_SESSIONS = new HashMap<>();
    private static final Map<String, Integer> STARTS = new HashMap<>();
    private static final Map<String, Integer> WINS = new HashMap<>();
    private static Consumer<UUID> generalLobby;

    private SolsalioCoreApi() {
    }

    /** False while the player already has a session open. */
    public static synchronized boolean beginMinigameSession(UUID player, String minigameId) {
        return OPEN_SESSIONS.putIfAbsent(player, minigameId) == null;
    }

    public static synchronized void endMinigameSession(UUID player) {
        OPEN_SESSIONS.remove(player);
    }

    public static synchronized void recordMinigameStart(UUID player, String minigameId) {
        STARTS.merge(player + "/" + minigameId, 1, Integer::sum);
    }

    public static synchronized void recordMinigameWin(UUID player, String minigameId) {
        WINS.merge(player + "/" + minigameId, 1, Integer::sum);
    }

    /** False when the host set no general lobby. */
    public static synchronized boolean sendToGeneralLobby(UUID player) {
        if (generalLobby == null) {
            return false;
        }
        generalLobby.accept(player);
        return true;
    }

    /** Host side: what sending a player to the general lobby does. */
    public static synchronized void setGeneralLobby(Consumer<UUID> sender) {
        generalLobby = sender;
    }

    public static synchronized String openSession(UUID player) {
        return OPEN_SESSIONS.get(player);
    }

    public static synchronized int starts(UUID player, String minigameId) {
        return STARTS.getOrDefault(player + "/" + minigameId, 0);
    }

    public static synchronized int wins(UUID player, String minigameId) {
        return WINS.getOrDefault(player + "/" + minigameId, 0);
    }
}
