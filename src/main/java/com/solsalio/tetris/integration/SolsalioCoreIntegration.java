package com.solsalio.tetris.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Optional bridge to SolsalioCore's minigame sessions and general lobby, looked up by reflection
 * so the mod also runs without the core. The lookup runs once; a missing class or method marks
 * the core unavailable for the rest of the run.
 */
public final class SolsalioCoreIntegration {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    private static final String API_CLASS = "com.solsalio.core.api.SolsalioCoreApi";
    private static final String MINIGAME_ID = "arlighttetris";

    private static boolean reflectionResolved;
    private static boolean coreUnavailable;
    private static Method beginMinigameSession;
    private static Method endMinigameSession;
    private static Method recordMinigameStart;
    private static Method recordMinigameWin;
    private static Method sendToGeneralLobby;

    private SolsalioCoreIntegration() {
    }

    /**
     * Reserves the player's minigame session in the core. Without the core the session simply
     * begins; a call that throws counts as a refused reservation.
     */
    public static boolean beginSession(UUID playerId) {
        if (playerId == null) return false;
        if (!resolveReflection()) return true;
        return Boolean.TRUE.equals(invoke(beginMinigameSession, playerId, MINIGAME_ID));
    }

    public static void endSession(UUID playerId) {
        if (playerId != null && resolveReflection()) invoke(endMinigameSession, playerId);
    }

    public static void markStarted(UUID playerId) {
        if (playerId != null && resolveReflection()) invoke(recordMinigameStart, playerId, MINIGAME_ID);
    }

    /** A null winner (a match without one) records nothing. */
    public static void awardWin(UUID playerId) {
        if (playerId != null && resolveReflection()) invoke(recordMinigameWin, playerId, MINIGAME_ID);
    }

    /** False without the core, so the caller can tell the player to use another way back. */
    public static boolean returnToGeneralLobby(UUID playerId) {
        if (playerId == null || !resolveReflection()) return false;
        return Boolean.TRUE.equals(invoke(sendToGeneralLobby, playerId));
    }

    private static synchronized boolean resolveReflection() {
        if (coreUnavailable) return false;
        if (reflectionResolved) return true;
        try {
            // false skips static initialisers; the core initialises its API itself.
            Class<?> api = Class.forName(API_CLASS, false, SolsalioCoreIntegration.class.getClassLoader());
            beginMinigameSession = api.getMethod("beginMinigameSession", UUID.class, String.class);
            endMinigameSession = api.getMethod("endMinigameSession", UUID.class);
            recordMinigameStart = api.getMethod("recordMinigameStart", UUID.class, String.class);
            recordMinigameWin = api.getMethod("recordMinigameWin", UUID.class, String.class);
            sendToGeneralLobby = api.getMethod("sendToGeneralLobby", UUID.class);
            reflectionResolved = true;
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            coreUnavailable = true;
            LOGGER.info("SolsalioCore no está disponible; Tetris funciona sin sesiones del núcleo.");
            return false;
        }
    }

    /** Static API methods, hence the null receiver. Failures are logged and give null. */
    private static Object invoke(Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            LOGGER.log(Level.WARNING, "SolsalioCore falló en " + method.getName(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "No se pudo llamar a SolsalioCore." + method.getName(), e);
        }
        return null;
    }
}
