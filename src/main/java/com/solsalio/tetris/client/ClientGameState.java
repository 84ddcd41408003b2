/*
 * Keeps the client's copy of the latest board, opponent, match, spectator and arena-sidebar
 * packets in static volatile fields. It also holds the overlay and spectator-selection state and a
 * set of countdown timers for visual effects. Packet handlers feed the accept methods, which
 * compare each new packet with remembered last values (event sequences, level, pending garbage,
 * match state, rematch votes). A sound or timer starts only when one of these values changes.
 * tickEffects counts the timers down by one per call. clearMatch puts every tracker back to its
 * starting sentinel, so the next packets set a fresh baseline instead of firing events; clear
 * additionally drops the arena sidebar.
 */
package com.solsalio.tetris.client;

import com.solsalio.tetris.network.ClientboundArenaSidebarPacket;
import com.solsalio.tetris.network.ClientboundBoardStatePacket;
import com.solsalio.tetris.network.ClientboundMatchStatePacket;
import com.solsalio.tetris.network.ClientboundOpponentsStatePacket;
import com.solsalio.tetris.network.ClientboundSpectatorStatePacket;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class ClientGameState {
    private ClientGameState() {
    }

    /**
     * Fields are volatile so a write made on one thread is visible to readers on another. Updates
     * that touch several fields together are not atomic.
     */
    public static volatile ClientboundBoardStatePacket board;
    /**
     * Starts as an empty list and clearMatch resets it to one, so it is not null after a reset.
     */
    public static volatile List<ClientboundOpponentsStatePacket.OpponentSummary> opponents = List.of();
    public static volatile ClientboundMatchStatePacket match;
    public static volatile ClientboundArenaSidebarPacket arenaSidebar;
    public static volatile List<ClientboundSpectatorStatePacket.BoardSnapshot> spectatorBoards = List.of();
    public static volatile UUID spectatedPlayerId;
    /**
     * True shows every spectator board instead of the single selected one. spectatorGeneral, an
     * elimination and clearMatch all set it back to true.
     */
    public static volatile boolean spectatorOverview = true;
    public static volatile boolean controlsOpen;
    /**
     * Each ticks field below is a countdown. An event in this class sets it to a fixed length, and
     * tickEffects decrements it until it reaches zero.
     */
    public static volatile int actionFlashTicks;
    public static volatile int levelUpFlashTicks;
    public static volatile int resultIntroTicks;
    public static volatile int garbagePulseTicks;
    public static volatile int chaosEffectTicks;
    /**
     * Holds the last nonzero chaos effect id. It is not cleared when chaosEffectTicks runs out,
     * only by clearMatch.
     */
    public static volatile int chaosEffectId;
    public static volatile int attackNoticeTicks;
    public static volatile int eliminationIntroTicks;
    public static volatile int spectatorSwitchTicks;
    /**
     * Never null: it starts as an empty string, resets to one, and is only assigned a non-blank
     * packet name. ensureSpectatorSelection also uses it to prefer watching the last attacker.
     */
    public static volatile String attackerName = "";
    public static volatile int attackLines;

    /**
     * At most one of the profile overlay and the arcade overlay is open, because every method that
     * opens one clears the other. A null page means the arcade overlay is closed.
     */
    private static volatile boolean profileOverlayOpen;
    private static volatile String arcadeOverlayPage;
    private static volatile String arcadeSelectedMode = "versus";

    /**
     * These trackers are not volatile and are touched only by the accept methods and clearMatch.
     * The value -1 means no packet has been seen yet, so the first packet only records a baseline.
     */
    private static int lastEventSequence = -1;
    private static int lastLevel = -1;
    private static int lastPendingGarbage;
    private static int lastMatchState = -1;
    private static int lastRematchVotes;
    private static int lastChaosEventSequence = -1;
    private static int lastIncomingAttackSequence = -1;

    public static boolean isInLobbyOrMatch() {
        return match != null;
    }

    public static boolean isInArena() {
        return arenaSidebar != null && arenaSidebar.inArena();
    }

    // State ids: 0 lobby, 1 countdown, 2 playing, 3 finished.
    public static boolean isWaiting() {
        return match != null && (match.stateId() == 0
                || match.stateId() == 1);
    }

    public static boolean isPlaying() {
        return match != null && match.stateId() == 2;
    }

    public static boolean isFinished() {
        return match != null && match.stateId() == 3;
    }

    /**
     * Locks input while the controls panel is open, during lobby and countdown, and while alive in
     * a running game. It does not lock with no match, after the finish, or once eliminated. For
     * example, stateId 2 with youAreAlive false gives false, which is exactly the isSpectating
     * case.
     */
    public static boolean shouldLockPlayer() {
        if (controlsOpen) {
            return true;
        }
        if (match == null) {
            return false;
        }
        if (match.stateId() == 0
                || match.stateId() == 1) {
            return true;
        }
        return match.stateId() == 2 && match.youAreAlive();
    }

    public static boolean isSpectating() {
        return match != null
                && match.stateId() == 2
                && !match.youAreAlive();
    }

    public static boolean isProfileOverlayOpen() {
        return profileOverlayOpen;
    }

    public static boolean isArcadeOverlayOpen() {
        return arcadeOverlayPage != null;
    }

    public static boolean isAnyArcadeOverlayOpen() {
        return profileOverlayOpen || arcadeOverlayPage != null;
    }

    /**
     * A null page is reported as "principal" for display, even though isArcadeOverlayOpen says the
     * overlay is closed.
     */
    public static String arcadeOverlayPage() {
        return arcadeOverlayPage == null ? "principal" : arcadeOverlayPage;
    }

    public static String arcadeSelectedMode() {
        return normalizeMode(arcadeSelectedMode);
    }

    /**
     * Opening the profile overlay also closes the arcade page and the controls panel. Closing it
     * leaves both untouched.
     */
    public static void toggleProfileOverlay() {
        if (profileOverlayOpen) {
            closeProfileOverlay();
        } else {
            profileOverlayOpen = true;
            arcadeOverlayPage = null;
            controlsOpen = false;
        }
    }

    /**
     * Acts as a toggle. "perfil" routes to the profile overlay, and asking for the page already
     * shown closes it. The mode is stored only when an overlay opens. Example: with "modos" shown,
     * a call with "MODOS" and "sprint" normalizes the page to "modos" and closes it, leaving the
     * mode unchanged. An unknown page opens "principal".
     */
    public static void openArcadeOverlay(String page, String selectedMode) {
        String normalizedPage = normalizePage(page);
        String normalizedMode = normalizeMode(selectedMode);

        if ("perfil".equals(normalizedPage)) {
            if (profileOverlayOpen) {
                closeProfileOverlay();
            } else {
                profileOverlayOpen = true;
                arcadeOverlayPage = null;
                arcadeSelectedMode = normalizedMode;
                controlsOpen = false;
            }
            return;
        }

        if (normalizedPage.equals(arcadeOverlayPage)) {
            closeArcadeOverlay();
            return;
        }

        profileOverlayOpen = false;
        arcadeOverlayPage = normalizedPage;
        arcadeSelectedMode = normalizedMode;
        controlsOpen = false;
    }

    /**
     * Unlike openArcadeOverlay, this never toggles and can store "perfil" as an arcade page. A
     * null argument becomes "principal", so the overlay always ends up open.
     */
    public static void setArcadeOverlayPage(String page) {
        arcadeOverlayPage = normalizePage(page);
        profileOverlayOpen = false;
        controlsOpen = false;
    }

    public static void setArcadeSelectedMode(String selectedMode) {
        arcadeSelectedMode = normalizeMode(selectedMode);
    }

    public static void closeProfileOverlay() {
        profileOverlayOpen = false;
    }

    public static void closeArcadeOverlay() {
        arcadeOverlayPage = null;
    }

    public static void closeAllArcadeOverlays() {
        profileOverlayOpen = false;
        arcadeOverlayPage = null;
    }

    /**
     * Sorts a new list by slotIndex (Stream.toList gives an unmodifiable list), with null treated
     * as empty. It then re-checks the selection, because the watched player may be gone or
     * eliminated.
     */
    public static void acceptSpectatorState(List<ClientboundSpectatorStatePacket.BoardSnapshot> boards) {
        spectatorBoards = boards == null ? List.of() : boards.stream()
                .sorted(Comparator.comparingInt(ClientboundSpectatorStatePacket.BoardSnapshot::slotIndex))
                .toList();
        ensureSpectatorSelection();
    }

    /**
     * Re-validates first, so a non-null result is a board from the current list. The result is
     * null when there are no boards.
     */
    public static ClientboundSpectatorStatePacket.BoardSnapshot selectedSpectatorBoard() {
        ensureSpectatorSelection();
        if (spectatedPlayerId == null) {
            return null;
        }
        for (ClientboundSpectatorStatePacket.BoardSnapshot board : spectatorBoards) {
            if (spectatedPlayerId.equals(board.playerId())) {
                return board;
            }
        }
        return null;
    }

    public static void spectatorNext() {
        switchSpectator(1);
    }

    public static void spectatorPrevious() {
        switchSpectator(-1);
    }

    /**
     * Keeps spectatedPlayerId, so next and previous resume from the same player after returning to
     * the overview.
     */
    public static void spectatorGeneral() {
        spectatorOverview = true;
        spectatorSwitchTicks = 45;
    }

    /**
     * Cycles through alive boards in slot order. If the current id is not among them, the start
     * index stays 0. Example: alive list A, B, C; from C with +1, floorMod(3, 3) gives 0, which is
     * A; from A with -1, floorMod(-1, 3) gives 2, which is C. With no alive board nothing changes,
     * including the overview flag and the timer.
     */
    private static void switchSpectator(int direction) {
        List<ClientboundSpectatorStatePacket.BoardSnapshot> alive = spectatorBoards.stream()
                .filter(ClientboundSpectatorStatePacket.BoardSnapshot::alive)
                .toList();
        if (alive.isEmpty()) {
            return;
        }
        int index = 0;
        for (int i = 0; i < alive.size(); i++) {
            if (alive.get(i).playerId().equals(spectatedPlayerId)) {
                index = i;
                break;
            }
        }
        index = Math.floorMod(index + direction, alive.size());
        spectatedPlayerId = alive.get(index).playerId();
        spectatorOverview = false;
        spectatorSwitchTicks = 55;
    }

    /**
     * Priority order: keep the current pick if that player is still alive, then the alive board
     * whose name equals attackerName ignoring case, then the first alive board in slot order. As a
     * last resort it takes the first board even if that player is eliminated.
     */
    private static void ensureSpectatorSelection() {
        if (spectatorBoards.isEmpty()) {
            spectatedPlayerId = null;
            return;
        }

        boolean valid = spectatedPlayerId != null && spectatorBoards.stream()
                .anyMatch(board -> board.playerId().equals(spectatedPlayerId) && board.alive());
        if (valid) {
            return;
        }

        if (!attackerName.isBlank()) {
            for (ClientboundSpectatorStatePacket.BoardSnapshot board : spectatorBoards) {
                if (board.alive() && board.name().equalsIgnoreCase(attackerName)) {
                    spectatedPlayerId = board.playerId();
                    return;
                }
            }
        }

        for (ClientboundSpectatorStatePacket.BoardSnapshot board : spectatorBoards) {
            if (board.alive()) {
                spectatedPlayerId = board.playerId();
                return;
            }
        }

        spectatedPlayerId = spectatorBoards.getFirst().playerId();
    }

    /**
     * Stores the packet first, then compares its fields with the trackers. Sounds are played
     * whatever the effects preference is, since ClientSoundEffects checks the sound preference
     * itself. Flash timers start only when effects are enabled.
     */
    public static void acceptBoard(ClientboundBoardStatePacket packet) {
        ClientboundBoardStatePacket previous = board;
        board = packet;

        // Any change in the sequence counts as a new event, including a drop to a lower number.
        // The first packet after a reset only records the sequence.
        if (packet.eventSequence() != lastEventSequence) {
            if (lastEventSequence >= 0) {
                if (TetrisClientPreferences.effects()) {
                    actionFlashTicks = 18;
                }
                ClientSoundEffects.playBoardEvent(packet);
            }
            lastEventSequence = packet.eventSequence();
        }

        // Needs a previous level above 0, so a first packet or a rise from level 0 is not
        // celebrated. Example: level 3 to 4 flashes for 55 ticks, while a drop does nothing.
        if (packet.level() > lastLevel && lastLevel > 0) {
            if (TetrisClientPreferences.effects()) {
                levelUpFlashTicks = 55;
            }
            ClientSoundEffects.playLevelUp();
        }
        lastLevel = packet.level();

        // Fires on the change from no pending garbage to some, not on every increase. Going from 0
        // to 3 warns; going from 3 to 5 does not.
        if (packet.pendingGarbage() > 0 && lastPendingGarbage <= 0) {
            if (TetrisClientPreferences.effects()) {
                garbagePulseTicks = 40;
            }
            ClientSoundEffects.playGarbageWarning();
        }
        lastPendingGarbage = packet.pendingGarbage();

        // A new chaos sequence whose effect id is 0 only updates the tracker and keeps the older
        // chaosEffectId.
        if (packet.chaosEventSequence() != lastChaosEventSequence) {
            if (lastChaosEventSequence >= 0 && packet.chaosEffectId() > 0) {
                chaosEffectId = packet.chaosEffectId();
                if (TetrisClientPreferences.effects()) {
                    chaosEffectTicks = 100;
                }
                ClientSoundEffects.playLevelUp();
            }
            lastChaosEventSequence = packet.chaosEventSequence();
        }

        // A new attack sequence shows a notice only if it carries a non-blank attacker name and
        // more than zero lines. Otherwise it just records the sequence.
        if (packet.incomingAttackSequence() != lastIncomingAttackSequence) {
            if (lastIncomingAttackSequence >= 0
                    && !packet.lastAttackerName().isBlank()
                    && packet.incomingAttackLines() > 0) {
                attackerName = packet.lastAttackerName();
                attackLines = packet.incomingAttackLines();
                if (TetrisClientPreferences.effects()) {
                    attackNoticeTicks = 90;
                }
                ClientSoundEffects.playGarbageWarning();
            }
            lastIncomingAttackSequence = packet.incomingAttackSequence();
        }

        // On the first board after a reset, the action and level-up flashes are zeroed so no
        // effect carries over.
        if (previous == null) {
            actionFlashTicks = 0;
            levelUpFlashTicks = 0;
        }
    }

    /**
     * A negative stateId acts as a reset signal and wipes all match state, overlays included.
     */
    public static void acceptMatch(ClientboundMatchStatePacket packet) {
        if (packet.stateId() < 0) {
            clearMatch();
            return;
        }

        int previousState = lastMatchState;
        int previousVotes = lastRematchVotes;
        // With no previous match the player counts as alive, so an elimination cannot be detected
        // from a first packet.
        boolean wasAlive = match == null || match.youAreAlive();

        match = packet;

        // Elimination means the previous and current packets are both in state 2 and the player
        // went from alive to not alive. The view switches to the overview and immediately picks a
        // board, preferring the last attacker.
        if (previousState == 2
                && wasAlive
                && packet.stateId() == 2
                && !packet.youAreAlive()) {
            eliminationIntroTicks = 90;
            spectatorOverview = true;
            spectatedPlayerId = null;
            ensureSpectatorSelection();
        }

        // Trackers are updated before the sound checks below, which use the local copies taken
        // earlier.
        lastMatchState = packet.stateId();
        lastRematchVotes = packet.rematchVotes();

        // Because lastMatchState starts at -1, the first packet after a reset that is already in
        // state 2 or 3 still plays the start or result sound. Within state 3, only an increase in
        // rematch votes clicks; a decrease is silent.
        if (previousState != packet.stateId()) {
            if (packet.stateId() == 2) {
                ClientSoundEffects.playStart();
            }
            if (packet.stateId() == 3) {
                resultIntroTicks = 35;
                ClientSoundEffects.playResult(packet.youWon());
            }
        } else if (packet.stateId() == 3 && packet.rematchVotes() > previousVotes) {
            ClientSoundEffects.playRematchVote();
        }
    }

    /**
     * Each timer loses one per call and stops at zero. chaosEffectId, attackerName and attackLines
     * are not cleared when their timers end.
     */
    public static void tickEffects() {
        if (actionFlashTicks > 0) {
            actionFlashTicks--;
        }
        if (levelUpFlashTicks > 0) {
            levelUpFlashTicks--;
        }
        if (resultIntroTicks > 0) {
            resultIntroTicks--;
        }
        if (garbagePulseTicks > 0) {
            garbagePulseTicks--;
        }
        if (chaosEffectTicks > 0) {
            chaosEffectTicks--;
        }
        if (attackNoticeTicks > 0) {
            attackNoticeTicks--;
        }
        if (eliminationIntroTicks > 0) {
            eliminationIntroTicks--;
        }
        if (spectatorSwitchTicks > 0) {
            spectatorSwitchTicks--;
        }
    }

    /**
     * Opening an overlay closes the controls panel, but toggling the controls here leaves any
     * overlay open.
     */
    public static void toggleControls() {
        controlsOpen = !controlsOpen;
    }

    /**
     * Leaves arenaSidebar alone, so isInArena survives a match reset. Use clear for a full reset.
     */
    public static void clearMatch() {
        board = null;
        opponents = List.of();
        spectatorBoards = List.of();
        spectatedPlayerId = null;
        spectatorOverview = true;
        match = null;
        controlsOpen = false;
        profileOverlayOpen = false;
        arcadeOverlayPage = null;
        arcadeSelectedMode = "versus";
        actionFlashTicks = 0;
        levelUpFlashTicks = 0;
        resultIntroTicks = 0;
        garbagePulseTicks = 0;
        chaosEffectTicks = 0;
        chaosEffectId = 0;
        attackNoticeTicks = 0;
        eliminationIntroTicks = 0;
        spectatorSwitchTicks = 0;
        attackerName = "";
        attackLines = 0;
        lastEventSequence = -1;
        lastLevel = -1;
        lastPendingGarbage = 0;
        lastMatchState = -1;
        lastRematchVotes = 0;
        lastChaosEventSequence = -1;
        lastIncomingAttackSequence = -1;
    }

    public static void clear() {
        clearMatch();
        arenaSidebar = null;
    }

    /**
     * Matches a fixed list of page names ignoring case and returns the name in lowercase. Null and
     * unknown values become "principal".
     */
    private static String normalizePage(String value) {
        if (value == null) {
            return "principal";
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "principal", "modos", "perfil", "ayuda", "ajustes" -> value.toLowerCase(Locale.ROOT);
            default -> "principal";
        };
    }

    /**
     * Same case-insensitive whitelist approach for modes, with null and unknown values becoming
     * "versus".
     */
    private static String normalizeMode(String value) {
        if (value == null) {
            return "versus";
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "versus", "sprint", "ultra", "marathon", "chaos" -> value.toLowerCase(Locale.ROOT);
            default -> "versus";
        };
    }
}
