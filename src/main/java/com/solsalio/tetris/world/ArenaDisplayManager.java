/*
 * Shows floating text around the Tetris arena using invisible, named armor stands, and redraws it
 * when the lobby or the leaderboards change. tick counts its calls and works only on every 20th.
 * It then loads the arena location, builds a signature string from the lobby state, the slot
 * occupants and the top-3 leaderboards, and calls refresh when that string differs from the last
 * one or on every 100th call. refresh discards the tagged stands and paintings in a box around the
 * arena centre, then spawns the status, pod and side-panel text again.
 */
package com.solsalio.tetris.world;

import com.solsalio.tetris.multiplayer.LobbyManager;
import com.solsalio.tetris.multiplayer.MatchConfig;
import com.solsalio.tetris.stats.TetrisStatsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class ArenaDisplayManager {
    private static final Logger LOGGER = Logger.getLogger("SolsalioTetris");
    /**
     * Marks the stands spawned here so clearDynamicText can find and remove them.
     */
    private static final String TEXT_TAG = "arlighttetris_arcade_display";
    private static final String PAINTING_TAG = "arlighttetris_rank_painting";
    /**
     * Stands carrying this tag are also discarded by clearDynamicText, although this class never
     * adds it.
     */
    public static final String SKIN_TAG = "arlighttetris_rank_skin";

    private int ticks;
    /**
     * Starts empty, so the first working tick always redraws.
     */
    private String lastSignature = "";

    public void tick(MinecraftServer server, LobbyManager lobby) {
        ticks++;
        if (ticks % 20 != 0) {
            return;
        }

        // The arena is looked up on every working tick. With no arena, or a dimension the server
        // does not return, nothing is drawn.
        Optional<TetrisArenaConfig.ArenaLocation> arena = TetrisArenaConfig.load();
        if (arena.isEmpty()) {
            return;
        }

        ServerLevel level = server.getLevel(arena.get().dimension());
        if (level == null) {
            return;
        }

        String signature = signature(server, lobby);
        // Because 100 is a multiple of 20, every fifth working tick redraws even when the
        // signature is unchanged.
        if (!signature.equals(lastSignature) || ticks % 100 == 0) {
            refresh(level, arena.get().center(), server, lobby);
            lastSignature = signature;
        }
    }

    /**
     * Setting ticks to 19 lets the increment in tick reach 20 and pass the gate, and the empty
     * signature forces a mismatch. Later cadence then counts on from 20.
     */
    public void forceRefresh(MinecraftServer server, LobbyManager lobby) {
        lastSignature = "";
        ticks = 19;
        tick(server, lobby);
    }

    /**
     * Gives null for a player who is not online, so that player's slot is shown as free.
     */
    private ServerPlayer findPlayer(MinecraftServer server, UUID playerId) {
        return server.getPlayerList().getPlayer(playerId);
    }

    // Summary of everything shown on the displays; a change triggers a redraw.
    private String signature(MinecraftServer server, LobbyManager lobby) {
        // Includes the countdown seconds, so the countdown text is redrawn as it changes. The
        // leaderboard lists are added through the record toString, so any change in the UUID, name
        // or value of a top-3 row changes the signature. The first call may also trigger the stats
        // load.
        StringBuilder value = new StringBuilder()
                .append(lobby.getState().name())
                .append('|').append(lobby.getPlayerCount())
                .append('|').append(lobby.getCountdownSecondsRemaining());

        for (int slot = 0; slot < MatchConfig.MAX_PLAYERS; slot++) {
            UUID occupant = lobby.getPlayerAtSlot(slot);
            ServerPlayer player = occupant == null ? null : findPlayer(server, occupant);
            value.append('|').append(slot).append(':')
                    .append(player == null ? "-" : player.getGameProfile().getName());
        }

        value.append('|').append(TetrisStatsStore.topScorePlayers(3));
        value.append('|').append(TetrisStatsStore.topLinePlayers(3));
        value.append('|').append(TetrisStatsStore.topWinPlayers(3));
        return value.toString();
    }

    /**
     * Clearing comes before spawning so the stands from the last draw are not duplicated.
     */
    private void refresh(ServerLevel level, BlockPos center, MinecraftServer server, LobbyManager lobby) {
        clearDynamicText(level, center);
        clearLegacyRankPaintings(level, center);
        spawnMainStatus(level, center, lobby);
        spawnPodLabels(level, center, server, lobby);
        spawnSidePanels(level, center, lobby);
    }

    private void clearLegacyRankPaintings(ServerLevel level, BlockPos center) {
        // The box reaches 72 blocks along x, 34 along y and 92 along z on each side of the centre.
        AABB area = new AABB(center).inflate(72.0, 34.0, 92.0);
        level.getEntitiesOfClass(Painting.class, area,
                painting -> painting.getTags().contains(PAINTING_TAG)).forEach(Entity::discard);
    }

    private void spawnMainStatus(ServerLevel level, BlockPos center, LobbyManager lobby) {
        List<StyledLine> lines = new ArrayList<>();
        lines.add(new StyledLine("✦ TETRIS ARCADE ✦", ChatFormatting.LIGHT_PURPLE));
        lines.add(new StyledLine(stateText(lobby), stateColor(lobby)));
        lines.add(new StyledLine("Jugadores: " + lobby.getPlayerCount() + "/8", ChatFormatting.AQUA));
        lines.add(new StyledLine("Elige un modo y pisa uno de sus 8 puestos", ChatFormatting.WHITE));

        // Lines stack downward from the anchor, 0.38 blocks apart.
        spawnLines(level, TetrisArena.centralStatusAnchor(center), lines, 0.38);
    }

    private void spawnPodLabels(ServerLevel level, BlockPos center, MinecraftServer server, LobbyManager lobby) {
        // Each slot gets a three-line label; an empty slot, or one whose occupant is offline,
        // shows the green invitation and the grey hint.
        for (int slot = 0; slot < MatchConfig.MAX_PLAYERS; slot++) {
            UUID occupant = lobby.getPlayerAtSlot(slot);
            ServerPlayer player = occupant == null ? null : findPlayer(server, occupant);
            String owner = player == null
                    ? "ENTRA AQUÍ"
                    : player.getGameProfile().getName();
            ChatFormatting color = player == null
                    ? ChatFormatting.GREEN
                    : ChatFormatting.LIGHT_PURPLE;

            List<StyledLine> lines = List.of(
                    new StyledLine("PUESTO " + (slot + 1), ChatFormatting.AQUA),
                    new StyledLine(owner, color),
                    new StyledLine(player == null ? "Mantente sobre la placa" : "LISTO",
                            player == null ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
            spawnLines(level, TetrisArena.podLabelAnchor(center, slot), lines, 0.31);
        }
    }

    private void spawnSidePanels(ServerLevel level, BlockPos center, LobbyManager lobby) {
        List<StyledLine> game = List.of(
                new StyledLine("✦ JUEGO ✦", ChatFormatting.AQUA),
                new StyledLine(stateText(lobby), stateColor(lobby)),
                new StyledLine("Jugadores " + lobby.getPlayerCount() + "/8",
                        ChatFormatting.WHITE),
                new StyledLine("10 líneas = +1 nivel", ChatFormatting.YELLOW),
                new StyledLine("Solo: velocidad cada 30s", ChatFormatting.LIGHT_PURPLE),
                new StyledLine("K controles · R revancha", ChatFormatting.AQUA),
                new StyledLine("/tetris leave para salir", ChatFormatting.GRAY));
        spawnLines(level, TetrisArena.gamePanelAnchor(center), game, 0.38);

        List<StyledLine> player = List.of(
                new StyledLine("✦ TU PERFIL ✦", ChatFormatting.LIGHT_PURPLE),
                new StyledLine("Mira el sidebar derecho", ChatFormatting.WHITE),
                new StyledLine("Récord, líneas y nivel", ChatFormatting.AQUA),
                new StyledLine("Victorias, partidas y tiempo", ChatFormatting.GREEN));
        spawnLines(level, TetrisArena.playerPanelAnchor(center), player, 0.40);
    }

    private void clearDynamicText(ServerLevel level, BlockPos center) {
        AABB area = new AABB(center).inflate(72.0, 34.0, 92.0);
        level.getEntitiesOfClass(ArmorStand.class, area,
                stand -> stand.getTags().contains(TEXT_TAG) || stand.getTags().contains(SKIN_TAG)).forEach(Entity::discard);
    }

    /**
     * Sets a 3×3 footprint, 8 blocks tall, to air at nine bases: each category offset of -22, 0 or
     * 22 combined with each place offset of -4, 0 or 4, all 35 blocks along z from the centre.
     * Flag 2 updates clients without notifying neighbouring blocks.
     */
    private void clearLegacyPodiums(ServerLevel level, BlockPos center) {
        int[] categories = {-22, 0, 22};
        int[] places = {-4, 0, 4};
        for (int category : categories) {
            for (int place : places) {
                BlockPos base = center.offset(category + place, 1, 35);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = 0; dy <= 7; dy++) {
                            level.setBlock(base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);
                        }
                    }
                }
            }
        }
    }

    private void spawnLines(ServerLevel level, BlockPos anchor, List<StyledLine> lines, double spacing) {
        for (int i = 0; i < lines.size(); i++) {
            StyledLine line = lines.get(i);
            // Adding 0.5 centres the stand in the anchor block, and line i is lowered by i ×
            // spacing.
            spawnLine(level, anchor.getX() + 0.5, anchor.getY() - i * spacing, anchor.getZ() + 0.5,
                    Component.literal(line.text()).withStyle(line.color()));
        }
    }

    private void spawnLine(ServerLevel level, double x, double y, double z, Component text) {
        ArmorStand stand = EntityType.ARMOR_STAND.create(level);
        // If the entity cannot be created, that line is skipped without an error.
        if (stand == null) {
            return;
        }
        stand.setPos(x, y, z);
        // The stand itself is hidden, floating, unharmable and silent; only its always-visible
        // custom name is seen.
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.setCustomName(text);
        stand.setCustomNameVisible(true);
        // Without this tag, the next refresh would not remove the stand and the labels would pile
        // up.
        stand.addTag(TEXT_TAG);
        level.addFreshEntity(stand);
    }

    private String stateText(LobbyManager lobby) {
        // As a switch expression, this must cover every lobby state; the four cases here do.
        return switch (lobby.getState()) {
            case WAITING -> "ESPERANDO JUGADORES";
            case COUNTDOWN -> "INICIA EN " + lobby.getCountdownSecondsRemaining() + "s";
            case IN_PROGRESS -> "PARTIDA EN CURSO";
            case FINISHED -> "PARTIDA TERMINADA";
        };
    }

    private ChatFormatting stateColor(LobbyManager lobby) {
        return switch (lobby.getState()) {
            case WAITING -> ChatFormatting.AQUA;
            case COUNTDOWN -> ChatFormatting.YELLOW;
            case IN_PROGRESS -> ChatFormatting.GREEN;
            case FINISHED -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    private String trim(String value, int max) {
        if (value == null || value.isBlank()) {
            return "Jugador";
        }
        // Null or blank gives the default name; longer text is cut to max-1 characters plus an
        // ellipsis, e.g. ("Alexander", 5) → "Alex…".
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Pairs one line of label text with the colour it is drawn in.
     */
    private record StyledLine(String text, ChatFormatting color) {
    }
}
