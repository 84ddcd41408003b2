package com.solsalio.tetris.multiplayer;

import com.solsalio.tetris.game.GameSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * The single arena lobby: booth slots, the active mode, the start countdown, the running match
 * with one {@link GameSession} per player, placements, results, rematch votes, the forced official
 * start and the unrecorded solo test. Pure Java, driven by {@link #tick()} once per server tick
 * (20 per second) on the server thread.
 */
public final class LobbyManager {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    private static final int TICKS_PER_SECOND = 20;
    /** How long FINISHED shows the results before the lobby resets. */
    private static final int RESULT_SECONDS = 20;

    /** Packet state ids 0-3 are the ordinals. */
    public enum State { WAITING, COUNTDOWN, IN_PROGRESS, FINISHED }

    public interface Listener {
        void onPlayerJoined(UUID playerId, int slotIndex);
        void onMatchStart(List<UUID> orderedPlayers);
        void onPlayerEliminated(UUID playerId, int placement);
        /** The winner may be null (a solo match without a win). */
        void onMatchEnd(List<UUID> allPlayers, UUID winner);
        void onLobbyReset(List<UUID> previousPlayers);
        void onPlayerLeft(UUID playerId);
    }

    private final UUID[] slots = new UUID[MatchConfig.MAX_PLAYERS];
    private final Map<UUID, GameSession> sessions = new HashMap<>();
    private final Map<UUID, Integer> placements = new HashMap<>();
    /** Topped out or forfeited during the current match. */
    private final Set<UUID> eliminated = new HashSet<>();
    private final Set<UUID> disconnected = new HashSet<>();
    private final Set<UUID> rematchVotes = new HashSet<>();
    private final Random random = new Random();
    private Listener listener;
    private Function<UUID, String> nameResolver = id -> "Jugador";
    private State state = State.WAITING;
    private TetrisGameMode activeMode = TetrisGameMode.VERSUS;
    private int countdownTicks;
    private int resultTicks;
    private int matchSize;
    /** Boards that complete their mode take places from the top, eliminated ones from the bottom. */
    private int nextTopPlacement;
    private int nextBottomPlacement;
    private boolean officialSolo;
    private boolean soloTest;
    private UUID winner;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setNameResolver(Function<UUID, String> resolver) {
        this.nameResolver = resolver == null ? id -> "Jugador" : resolver;
    }

    public void tick() {
        switch (state) {
            case WAITING, COUNTDOWN -> {
                updateCountdown();
                if (state == State.COUNTDOWN && --countdownTicks <= 0) startMatch();
            }
            case IN_PROGRESS -> tickMatch();
            case FINISHED -> {
                List<UUID> voters = getPlayers().stream().filter(id -> !disconnected.contains(id)).toList();
                if (!voters.isEmpty() && rematchVotes.containsAll(voters)) startMatch();
                else if (--resultTicks <= 0) reset();
            }
        }
    }

    public State getState() { return state; }
    public int getPlayerCount() { return getPlayers().size(); }
    public int getCountdownSecondsRemaining() { return state == State.COUNTDOWN ? seconds(countdownTicks) : 0; }
    public int getResultSecondsRemaining() { return state == State.FINISHED ? seconds(resultTicks) : 0; }

    public UUID getPlayerAtSlot(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    public int getSlotIndex(UUID id) {
        for (int i = 0; i < slots.length; i++) {
            if (id != null && id.equals(slots[i])) return i;
        }
        return -1;
    }

    public boolean containsPlayer(UUID id) { return getSlotIndex(id) >= 0; }

    /** Lobby members in slot order. */
    public List<UUID> getPlayers() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList();
    }

    public boolean isSlotFree(int slot) {
        return slot >= 0 && slot < slots.length && slots[slot] == null;
    }

    public boolean canAcceptPlayers() {
        return isBeforeMatch() && getPlayerCount() < getActiveMode().maxPlayers();
    }

    /** Any mode opens an empty lobby; afterwards only the active mode may join. */
    public boolean canJoinMode(TetrisGameMode mode) {
        return getPlayerCount() == 0 || getActiveMode() == (mode == null ? TetrisGameMode.VERSUS : mode);
    }

    /** The player joins in their selected mode; the first player's mode becomes the active one. */
    public boolean addPlayerAtSlot(UUID id, int slot) {
        TetrisGameMode mode = TetrisModeSelection.get(id);
        if (id == null || containsPlayer(id) || !canAcceptPlayers() || !canJoinMode(mode) || !isSlotFree(slot)) {
            return false;
        }
        if (getPlayerCount() == 0) activeMode = mode;
        slots[slot] = id;
        updateCountdown();
        if (listener != null) listener.onPlayerJoined(id, slot);
        return true;
    }

    public TetrisGameMode getActiveMode() {
        return getPlayerCount() == 0 ? TetrisGameMode.VERSUS : activeMode;
    }

    /** Starts at once with the lobby's players; a lone player gets the official solo match. */
    public boolean forceStartOfficial(UUID callerId) {
        if (!isBeforeMatch() || !containsPlayer(callerId)) return false;
        officialSolo = getPlayerCount() == 1;
        startMatch();
        return true;
    }

    public boolean isOfficialSoloMode() { return officialSolo; }

    /**
     * A practice match that records nothing, for a player alone in (or outside) a lobby that has not
     * started: they keep their booth or take slot 0, in their selected mode. COUNTDOWN is accepted
     * too, since a lone player in a solo mode already counts down.
     */
    public boolean startSoloTest(UUID playerId) {
        List<UUID> players = getPlayers();
        if (playerId == null || !isBeforeMatch() || !(players.isEmpty() || players.equals(List.of(playerId)))) {
            return false;
        }
        if (players.isEmpty()) {
            activeMode = TetrisModeSelection.get(playerId);
            slots[0] = playerId;
            if (listener != null) listener.onPlayerJoined(playerId, 0);
        }
        soloTest = true;
        startMatch();
        return true;
    }

    public boolean isSoloTestMode() { return soloTest; }

    /** Ends the player's solo test (running or showing results) without recording, and resets. */
    public boolean stopSoloTest(UUID playerId) {
        if (!soloTest || !containsPlayer(playerId)) return false;
        reset();
        return true;
    }

    /**
     * Counts a vote while the results show. Once every connected player has voted, the next tick
     * restarts with the same players. A lobby left below the mode's minimum cannot vote, except
     * for an official solo match or a solo test.
     */
    public boolean requestRematch(UUID id) {
        boolean enoughPlayers = getPlayerCount() >= activeMode.minPlayers() || officialSolo || soloTest;
        return state == State.FINISHED && enoughPlayers && containsPlayer(id)
                && !disconnected.contains(id) && rematchVotes.add(id);
    }

    public int getRematchVotes() { return rematchVotes.size(); }

    public int getRematchNeeded() {
        return (int) getPlayers().stream().filter(id -> !disconnected.contains(id)).count();
    }

    public boolean hasVotedRematch(UUID id) { return rematchVotes.contains(id); }

    public boolean isPlayerDisconnected(UUID id) { return disconnected.contains(id); }

    public void setPlayerDisconnected(UUID id, boolean isDisconnected) {
        if (!containsPlayer(id)) return;
        if (isDisconnected) {
            disconnected.add(id);
            rematchVotes.remove(id);
        } else {
            disconnected.remove(id);
        }
    }

    public GameSession getSession(UUID id) { return id == null ? null : sessions.get(id); }

    /** Every lobby member in slot order, mapped to their session (null before the match). */
    public Map<UUID, GameSession> getSessions() {
        Map<UUID, GameSession> view = new LinkedHashMap<>();
        for (UUID id : getPlayers()) view.put(id, sessions.get(id));
        return Collections.unmodifiableMap(view);
    }

    /** VERSUS: the attacker's new attack lines go to every opponent still alive, with the attacker's name. */
    public void distributePendingAttack(UUID attackerId) {
        GameSession attacker = getSession(attackerId);
        if (state != State.IN_PROGRESS || activeMode != TetrisGameMode.VERSUS || attacker == null) return;
        int lines = attacker.takePendingAttack();
        if (lines <= 0) return;
        String name = nameResolver.apply(attackerId);
        for (UUID id : getPlayers()) {
            GameSession target = sessions.get(id);
            if (!id.equals(attackerId) && target != null && isAlive(id)) target.receiveGarbage(lines, name);
        }
    }

    public void notifyEliminationIfNeeded(UUID id) {
        GameSession session = getSession(id);
        if (session != null && session.isTopOut()) eliminate(id);
    }

    public int getPlacement(UUID id) { return id == null ? 0 : placements.getOrDefault(id, 0); }

    public boolean isAlive(UUID id) {
        GameSession session = getSession(id);
        return containsPlayer(id) && !eliminated.contains(id) && (session == null || !session.isTopOut());
    }

    public int getAliveCount() {
        return (int) getPlayers().stream().filter(this::isAlive).count();
    }

    public UUID getWinner() { return winner; }

    /** During a match the player counts as topped out: eliminated with the next bottom placement. */
    public void forfeitPlayer(UUID id) {
        GameSession session = getSession(id);
        if (state == State.IN_PROGRESS && session != null && !placements.containsKey(id)) session.forfeit();
        eliminate(id);
    }

    /** Leaves the lobby; during a match the player forfeits first, so placements stay consistent. */
    public void forceRemovePlayer(UUID id) {
        int slot = getSlotIndex(id);
        if (slot < 0) return;
        forfeitPlayer(id);
        slots[slot] = null;
        sessions.remove(id);
        placements.remove(id);
        eliminated.remove(id);
        disconnected.remove(id);
        rematchVotes.remove(id);
        updateCountdown();
        if (listener != null) listener.onPlayerLeft(id);
    }

    private boolean isBeforeMatch() {
        return state == State.WAITING || state == State.COUNTDOWN;
    }

    private static int seconds(int ticks) {
        return (ticks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    /** The countdown runs while the active mode's minimum is met and is cancelled when it is not. */
    private void updateCountdown() {
        boolean enough = getPlayerCount() >= getActiveMode().minPlayers();
        if (state == State.WAITING && enough) {
            state = State.COUNTDOWN;
            countdownTicks = MatchConfig.START_COUNTDOWN_SECONDS * TICKS_PER_SECOND;
        } else if (state == State.COUNTDOWN && !enough) {
            state = State.WAITING;
        }
    }

    /** One session per player in slot order, all from one seed so everyone gets the same pieces. */
    private void startMatch() {
        List<UUID> players = getPlayers();
        long seed = random.nextLong();
        sessions.clear();
        placements.clear();
        eliminated.clear();
        rematchVotes.clear();
        winner = null;
        for (UUID id : players) sessions.put(id, new GameSession(seed, activeMode));
        matchSize = players.size();
        nextTopPlacement = 1;
        nextBottomPlacement = matchSize;
        state = State.IN_PROGRESS;
        LOGGER.info("Partida de " + activeMode.id() + " iniciada con " + matchSize + " jugador(es)"
                + (soloTest ? " (prueba individual)" : officialSolo ? " (oficial individual)" : ""));
        if (listener != null) listener.onMatchStart(players);
    }

    /**
     * Ticks every board still in play (a disconnected player's board waits for them; the reconnect
     * grace forfeits them later), sends VERSUS attacks, eliminates top-outs (gravity alone can top a
     * player out) and gives boards that complete their mode the top places, best score first among
     * those completing on the same tick (Ultra's 2:00 ends every board at once).
     */
    private void tickMatch() {
        List<UUID> completed = new ArrayList<>();
        for (UUID id : getPlayers()) {
            GameSession session = sessions.get(id);
            if (session == null || placements.containsKey(id)) continue;
            if (!disconnected.contains(id)) session.tick();
            distributePendingAttack(id);
            notifyEliminationIfNeeded(id);
            if (state != State.IN_PROGRESS) return;
            if (!placements.containsKey(id) && session.isModeComplete()) completed.add(id);
        }
        completed.sort(Comparator.comparingInt((UUID id) -> sessions.get(id).getScore()).reversed());
        completed.forEach(id -> placements.put(id, nextTopPlacement++));
        checkMatchEnd();
    }

    private void eliminate(UUID id) {
        if (state != State.IN_PROGRESS || !sessions.containsKey(id) || placements.containsKey(id)) return;
        int placement = nextBottomPlacement--;
        eliminated.add(id);
        placements.put(id, placement);
        if (listener != null) listener.onPlayerEliminated(id, placement);
        checkMatchEnd();
    }

    /** VERSUS with two or more players ends with one left standing; other matches when every board is done. */
    private void checkMatchEnd() {
        if (state != State.IN_PROGRESS) return;
        List<UUID> players = getPlayers();
        List<UUID> unplaced = players.stream().filter(id -> !placements.containsKey(id)).toList();
        if (activeMode == TetrisGameMode.VERSUS && matchSize >= 2) {
            if (unplaced.size() > 1) return;
            unplaced.forEach(id -> placements.put(id, nextTopPlacement++));
        } else if (!unplaced.isEmpty()) {
            return;
        }
        winner = pickWinner(players);
        state = State.FINISHED;
        resultTicks = RESULT_SECONDS * TICKS_PER_SECOND;
        rematchVotes.clear();
        LOGGER.info("Partida de " + activeMode.id() + " terminada; ganador: "
                + (winner == null ? "ninguno" : nameResolver.apply(winner)));
        if (listener != null) listener.onMatchEnd(players, winner);
    }

    /**
     * First place wins when there was someone to beat (the last one standing in VERSUS; in solo modes
     * with several players the best finisher, or the last to top out when nobody completed the mode),
     * in the official solo match (a real win), or when a lone player completed the mode (Sprint 40
     * lines, Ultra's 2:00). A lone player who tops out without completing it wins nothing.
     */
    private UUID pickWinner(List<UUID> players) {
        UUID first = players.stream().filter(id -> getPlacement(id) == 1).findFirst().orElse(null);
        if (first == null) return null;
        return matchSize >= 2 || officialSolo || sessions.get(first).isModeComplete() ? first : null;
    }

    /** Back to an empty WAITING lobby; the listener gets the players who were in it. */
    private void reset() {
        List<UUID> previous = getPlayers();
        Arrays.fill(slots, null);
        sessions.clear();
        placements.clear();
        eliminated.clear();
        disconnected.clear();
        rematchVotes.clear();
        state = State.WAITING;
        activeMode = TetrisGameMode.VERSUS;
        officialSolo = false;
        soloTest = false;
        winner = null;
        if (listener != null) listener.onLobbyReset(previous);
    }
}
