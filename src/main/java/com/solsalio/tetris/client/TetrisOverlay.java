/*
 * Draws the whole Tetris HUD as a single overlay layer, reading its data each frame from the
 * static state in ClientGameState, from TetrisClientPreferences and from the packets they hold;
 * its own fields are only layout and colour constants. render picks one of three paths per frame:
 * the waiting lobby with its cabin grid and countdown, the spectator views of other players'
 * boards, or the player's own board with hold, next queue, garbage meter and notices, followed by
 * the result screen. The arena sidebar and the menu-style arcade overlays are drawn in every path.
 * Later draws paint over earlier ones, so the call order in render is also the stacking order.
 * Every layout is recomputed from the GUI-scaled window size, keeping a fixed column on the right
 * free for the sidebar.
 */
package com.solsalio.tetris.client;

import com.solsalio.tetris.game.Board;
import com.solsalio.tetris.game.TetrominoType;
import com.solsalio.tetris.network.ClientboundArenaSidebarPacket;
import com.solsalio.tetris.network.ClientboundBoardStatePacket;
import com.solsalio.tetris.network.ClientboundMatchStatePacket;
import com.solsalio.tetris.network.ClientboundOpponentsStatePacket;
import com.solsalio.tetris.network.ClientboundSpectatorStatePacket;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A LayeredDraw layer that the game calls once per frame with the GUI graphics context, so no
 * position or text is cached between frames; everything is recomputed from current client state.
 */
public final class TetrisOverlay implements LayeredDraw.Layer {
    private static final ResourceLocation WAITING_BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("arlighttetris", "textures/gui/tetris_waiting_background.png");
    private static final int TEXTURE_WIDTH = 1600;
    private static final int TEXTURE_HEIGHT = 900;

    /**
     * Pixel size of one board cell. Fills are drawn CELL - 1 wide and tall, so each cell leaves a
     * one-pixel gap that reads as a grid line, and the cell's outline is drawn at the full CELL
     * size.
     */
    private static final int CELL = 18;
    /**
     * Screen origin of the first visible board row. The hold box sits to its left at x = 10, and
     * the garbage meter and next queue are placed from BOARD_LEFT + CELL * 10, which is the right
     * edge of the ten-column board.
     */
    private static final int BOARD_LEFT = 72;
    private static final int BOARD_TOP = 34;
    /**
     * Width of the right-hand column used by the arena sidebar and the opponents panel. Most
     * centred layouts subtract it, plus a margin, from the screen width so their content stays to
     * the left of that column.
     */
    private static final int SIDEBAR_WIDTH = 196;
    /**
     * ARGB piece colours (alpha in the top byte). Piece-type fields such as currentType, holdType
     * and next-queue bytes index this array directly, while board grid cells hold 0 for empty and
     * otherwise a value one above the matching index.
     */
    private static final int[] COLORS = {
            0xFF00FFFF, 0xFFFFFF00, 0xFFA000FF, 0xFF00FF00,
            0xFFFF3030, 0xFF3060FF, 0xFFFFA000
    };

    /**
     * Chooses one of three drawing paths from ClientGameState flags. The waiting and spectating
     * paths return early, so the player's own board is never drawn under them. Within each path
     * the order matters: base panels first, then the sidebar and notices, then the controls menu,
     * and the arcade overlay last so it ends up on top of everything.
     */
    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // Outside the arena and outside any lobby or match the layer draws nothing at all, not
        // even the sidebar.
        if (!ClientGameState.isInArena() && !ClientGameState.isInLobbyOrMatch()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();

        // Waiting lobby: the cabin panel first, then the sidebar and countdown over it, and the
        // arcade overlay last.
        if (ClientGameState.isWaiting()) {
            drawWaitingScreen(graphics, width, height);
            drawArenaSidebar(graphics, width, height);
            drawCountdownPulse(graphics, width, height);
            if (ClientGameState.isAnyArcadeOverlayOpen()) {
                drawArcadeOverlay(graphics, width, height);
            }
            return;
        }

        // Spectators get the multi-board view; the elimination banner is drawn after it so it
        // covers the boards while its ticks run.
        if (ClientGameState.isSpectating()) {
            drawArenaSidebar(graphics, width, height);
            drawSpectatorExperience(graphics, width, height);
            drawEliminationIntro(graphics, width, height);
            if (ClientGameState.controlsOpen) {
                drawControlsMenu(graphics, width, height);
            }
            if (ClientGameState.isAnyArcadeOverlayOpen()) {
                drawArcadeOverlay(graphics, width, height);
            }
            return;
        }

        // The personal board HUD needs both a received board packet and lobby or match membership.
        // Without a packet the sidebar, badges and result overlay below are still drawn.
        ClientboundBoardStatePacket board = ClientGameState.board;
        if (board != null && ClientGameState.isInLobbyOrMatch()) {
            drawBoard(graphics, board);
            drawGhostAndCurrent(graphics, board);
            drawHold(graphics, board);
            drawNextQueue(graphics, board);
            drawGarbageMeter(graphics, board);
            drawActionFeedback(graphics, board);
            drawSpeedStatus(graphics, board);
            drawCompetitiveMetrics(graphics, board, width);
            drawDangerWarning(graphics, board);
            drawBoardAnimation(graphics, board);
            drawChaosAndAttackNotices(graphics, width, height);
            drawControls(graphics, width, height);
        }
        // The sidebar returns by itself when no sidebar packet has arrived yet, so it is safe to
        // call before the first sync.
        drawArenaSidebar(graphics, width, height);
        // The alive badge and opponents list only make sense during play, so they are skipped in
        // the lobby and after the match.
        if (ClientGameState.isPlaying()) {
            drawAliveBadge(graphics, width);
            drawOpponentsPanel(graphics, width, height);
        }
        // drawResultOverlay checks the match state on its own and draws only after the match has
        // ended, so calling it here every frame is cheap.
        drawResultOverlay(graphics, width, height);
        // The controls menu dims the whole screen, so it is drawn after all game panels; an open
        // arcade overlay still goes on top of it.
        if (ClientGameState.controlsOpen) {
            drawControlsMenu(graphics, width, height);
        }
        if (ClientGameState.isAnyArcadeOverlayOpen()) {
            drawArcadeOverlay(graphics, width, height);
        }
    }

    /**
     * The profile card takes priority over whatever arcade page is selected; otherwise the page id
     * string picks the overlay, and any id other than the three named ones falls back to the main
     * panel.
     */
    private void drawArcadeOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        if (ClientGameState.isProfileOverlayOpen()) {
            drawProfileOverlay(graphics, screenWidth, screenHeight);
            return;
        }

        switch (ClientGameState.arcadeOverlayPage()) {
            case "modos" -> drawModesOverlay(graphics, screenWidth, screenHeight);
            case "ayuda" -> drawHelpOverlay(graphics, screenWidth, screenHeight);
            case "ajustes" -> drawSettingsOverlay(graphics, screenWidth, screenHeight);
            default -> drawPrincipalOverlay(graphics, screenWidth, screenHeight);
        }
    }

    /**
     * Returns {x, y, width, height} for a centred arcade panel. Example in the arena with an
     * 854×480 scaled screen and a 640×310 request: availableWidth = max(320, 854 − 196 − 24) =
     * 634, width = max(320, min(640, 616)) = 616, height = max(220, min(310, 452)) = 310, x =
     * max(10, 9) = 10, y = 85.
     */
    private int[] arcadePanelBounds(int screenWidth, int screenHeight, int desiredWidth, int desiredHeight) {
        int availableWidth = ClientGameState.isInArena()
                ? Math.max(320, screenWidth - SIDEBAR_WIDTH - 24)
                : Math.max(320, screenWidth - 24);
        // The panel shrinks to fit the available width minus 18, but never below 320 pixels, even
        // on screens narrow enough that this makes it overflow the area.
        int panelWidth = Math.max(320, Math.min(desiredWidth, availableWidth - 18));
        int panelHeight = Math.max(220, Math.min(desiredHeight, screenHeight - 28));
        // x is centred within availableWidth rather than the full screen, so in the arena the
        // panel is centred in the space left of the sidebar.
        int x = Math.max(10, (availableWidth - panelWidth) / 2);
        int y = Math.max(10, (screenHeight - panelHeight) / 2);
        return new int[] {x, y, panelWidth, panelHeight};
    }

    /**
     * Shared title band for arcade pages: an accented title framed by star glyphs and a subtitle
     * line, both centred on the panel.
     */
    private void drawArcadeHeader(GuiGraphics graphics, Font font, int x, int y, int width, String title,
                                  String subtitle, int accent) {
        drawPanel(graphics, x, y, width, 0, 0, 0);
        // Darkens the top 44 pixels inside the panel border so the two title lines sit on their
        // own band; the content rows of each page start below y + 44.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 44, 0xEE100A1B);
        graphics.drawCenteredString(font, Component.literal("✦ " + title + " ✦"), x + width / 2, y + 10, accent);
        graphics.drawCenteredString(font, Component.literal(subtitle), x + width / 2, y + 26, 0xFF65E7FF);
    }

    /**
     * Main arcade page: player name and active mode across the top, then four numbered shortcut
     * descriptions spaced 36 pixels apart.
     */
    private void drawPrincipalOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        ClientboundArenaSidebarPacket s = ClientGameState.arenaSidebar;
        int[] b = arcadePanelBounds(screenWidth, screenHeight, 640, 310);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        drawPanel(graphics, x, y, w, h, 0xE8181024, 0xFFFF5FCA);
        graphics.renderOutline(x + 3, y + 3, w - 6, h - 6, 0x8865E7FF);
        drawArcadeHeader(graphics, font, x, y, w, "PANEL PRINCIPAL",
                "HUD arcade · la arena sigue visible", 0xFFFF5FCA);

        // Both values fall back to placeholders when no sidebar packet exists; a blank player name
        // also uses the placeholder, while the mode name is shown as received.
        String mode = s == null ? "Competitivo" : s.modeName();
        String player = s != null && !s.playerName().isBlank() ? trim(s.playerName(), 18) : "Jugador";
        graphics.drawString(font, "Jugador", x + 22, y + 60, 0xFFB6A9C5);
        graphics.drawString(font, player, x + 95, y + 60, 0xFFF7ECFF);
        graphics.drawString(font, "Modo activo", x + w - 190, y + 60, 0xFFB6A9C5);
        graphics.drawString(font, mode, x + w - 100, y + 60, 0xFFFFD166);
        graphics.fill(x + 18, y + 84, x + w - 18, y + 86, 0x7765E7FF);

        drawMenuShortcut(graphics, font, x + 24, y + 100, "[1] Selector de modos",
                "Abrir modos y cambiar Competitivo, Sprint, Ultra, Maratón o Caos.", 0xFFFF5FCA);
        drawMenuShortcut(graphics, font, x + 24, y + 136, "[2] Tarjeta de jugador",
                "Mostrar estadísticas personales, rangos y top global.", 0xFF65E7FF);
        drawMenuShortcut(graphics, font, x + 24, y + 172, "[3] Guía de juego",
                "Ver controles, reglas rápidas y consejos visuales.", 0xFFFFD166);
        drawMenuShortcut(graphics, font, x + 24, y + 208, "[4] Configuración local",
                "Cambiar sonidos, animaciones, efectos y consejos.", 0xFFB775FF);
        graphics.drawCenteredString(font, Component.literal("Usa los ítems o las teclas [1]-[4] · Esc para cerrar"),
                x + w / 2, y + h - 18, 0xFFB6A9C5);
    }

    /**
     * Mode picker page. The selected mode id from ClientGameState is compared with each card's id
     * to highlight one card.
     */
    private void drawModesOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        int[] b = arcadePanelBounds(screenWidth, screenHeight, 720, 330);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        drawPanel(graphics, x, y, w, h, 0xE8181024, 0xFFFF5FCA);
        graphics.renderOutline(x + 3, y + 3, w - 6, h - 6, 0x8865E7FF);
        drawArcadeHeader(graphics, font, x, y, w, "SELECCIÓN DE MODOS",
                "HUD arcade · sin pantallas externas", 0xFFFF5FCA);

        String selected = ClientGameState.arcadeSelectedMode();
        // Two cards share a row: 18 px left margin, 6 px gap and 18 px right margin add up to the
        // 42 subtracted. With w = 616 each card is (616 − 42) / 2 = 287 wide.
        int cardW = (w - 42) / 2, cardH = 54;
        drawModeCard(graphics, font, x + 18, y + 58, cardW, cardH, "[1] COMPETITIVO", "versus", selected, "Batalla versus con ranking competitivo.", 0xFFFF5FCA);
        drawModeCard(graphics, font, x + 24 + cardW, y + 58, cardW, cardH, "[2] SPRINT", "sprint", selected, "40 líneas en el menor tiempo posible.", 0xFF65E7FF);
        drawModeCard(graphics, font, x + 18, y + 120, cardW, cardH, "[3] ULTRA", "ultra", selected, "Haz la mayor puntuación en 2 minutos.", 0xFFFFD166);
        drawModeCard(graphics, font, x + 24 + cardW, y + 120, cardW, cardH, "[4] MARATÓN", "marathon", selected, "Sube niveles y resiste lo máximo que puedas.", 0xFFB775FF);
        // The fifth card spans the full inner width (w − 36) on its own third row and is 4 pixels
        // taller than the paired cards.
        drawModeCard(graphics, font, x + 18, y + 182, w - 36, 58, "[5] CAOS", "chaos", selected, "Eventos locos, ataques y ritmo impredecible.", 0xFFFF7788);
        graphics.drawCenteredString(font,
                Component.literal("Pulsa [1]-[5] para seleccionar · Esc para cerrar"),
                x + w / 2, y + h - 18, 0xFFB6A9C5);
    }

    /**
     * Static help page: a controls block and a rules block, each a heading followed by rows 18
     * pixels apart.
     */
    private void drawHelpOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        int[] b = arcadePanelBounds(screenWidth, screenHeight, 700, 330);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        drawPanel(graphics, x, y, w, h, 0xE8181024, 0xFFFF5FCA);
        graphics.renderOutline(x + 3, y + 3, w - 6, h - 6, 0x8865E7FF);
        drawArcadeHeader(graphics, font, x, y, w, "GUÍA DE JUEGO",
                "Controles y reglas rápidas del arcade", 0xFFFFD166);

        graphics.drawString(font, "CONTROLES", x + 20, y + 62, 0xFFFF5FCA);
        drawMenuText(graphics, font, x + 24, y + 80, "← / → mover · ↓ caída suave · Espacio hard drop", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 98, "↑ rotar horario · Z rotar antihorario · C hold", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 116, "K abrir ayuda de controles · R votar revancha", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 134, "Espectador: ← / → cambiar jugador · G vista general", 0xFFF7ECFF);

        graphics.drawString(font, "REGLAS", x + 20, y + 168, 0xFF65E7FF);
        drawMenuText(graphics, font, x + 24, y + 186, "Competitivo usa ataques entre jugadores y ranking CR.", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 204, "Sprint cuenta tiempo, Ultra cuenta puntos, Maratón supervivencia.", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 222, "Caos activa eventos especiales durante la partida.", 0xFFF7ECFF);
        drawMenuText(graphics, font, x + 24, y + 240, "Las ventanas ahora son HUD y no tapan la arena del servidor.", 0xFFF7ECFF);

        graphics.drawCenteredString(font,
                Component.literal("Esc para cerrar · usa los ítems del hotbar para abrir otras secciones"),
                x + w / 2, y + h - 18, 0xFFB6A9C5);
    }

    /**
     * Settings page showing the four client preferences as on/off rows spaced 40 pixels apart.
     */
    private void drawSettingsOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Font font = Minecraft.getInstance().font;
        int[] b = arcadePanelBounds(screenWidth, screenHeight, 680, 320);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        drawPanel(graphics, x, y, w, h, 0xE8181024, 0xFFFF5FCA);
        graphics.renderOutline(x + 3, y + 3, w - 6, h - 6, 0x8865E7FF);
        drawArcadeHeader(graphics, font, x, y, w, "CONFIGURACIÓN LOCAL",
                "Preferencias visuales del cliente", 0xFFB775FF);

        // Preferences are read again every frame, so a toggle shows its new state on the next
        // frame without any refresh call.
        drawToggleLine(graphics, font, x + 24, y + 76, w - 48, "[1] Sonidos", TetrisClientPreferences.sounds(), 0xFFFF5FCA);
        drawToggleLine(graphics, font, x + 24, y + 116, w - 48, "[2] Animaciones", TetrisClientPreferences.animations(), 0xFF65E7FF);
        drawToggleLine(graphics, font, x + 24, y + 156, w - 48, "[3] Efectos", TetrisClientPreferences.effects(), 0xFFFFD166);
        drawToggleLine(graphics, font, x + 24, y + 196, w - 48, "[4] Consejos", TetrisClientPreferences.tips(), 0xFFB775FF);
        graphics.drawCenteredString(font,
                Component.literal("Pulsa [1]-[4] para cambiar cada opción · Esc para cerrar"),
                x + w / 2, y + h - 18, 0xFFB6A9C5);
    }

    /**
     * Draws a shortcut title in its accent colour and its description one line below, indented by
     * 8 pixels.
     */
    private void drawMenuShortcut(GuiGraphics graphics, Font font, int x, int y, String title, String desc, int accent) {
        graphics.drawString(font, title, x, y, accent);
        graphics.drawString(font, desc, x + 8, y + 15, 0xFFF7ECFF);
    }

    private void drawMenuText(GuiGraphics graphics, Font font, int x, int y, String text, int color) {
        graphics.drawString(font, text, x, y, color);
    }

    /**
     * Highlights a mode card when its id matches the selected mode, ignoring case: darker fill,
     * gold title and a green "SELECCIONADO" tag in place of "PULSAR".
     */
    private void drawModeCard(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                              String title, String modeId, String selectedMode, String description, int accent) {
        boolean selected = modeId.equalsIgnoreCase(selectedMode);
        drawPanel(graphics, x, y, width, height, selected ? 0x552D183E : 0x44100A1B, accent);
        graphics.drawString(font, title, x + 12, y + 10, selected ? 0xFFFFD166 : accent);
        graphics.drawString(font, description, x + 12, y + 26, 0xFFF7ECFF);
        String state = selected ? "SELECCIONADO" : "PULSAR";
        // The state tag is right-aligned by subtracting its measured text width from the card's
        // right edge, 12 pixels in and 16 pixels up from the bottom.
        graphics.drawString(font, state, x + width - font.width(state) - 12, y + height - 16,
                selected ? 0xFF70F2A0 : 0xFFB6A9C5);
    }

    /**
     * Fixed 28-pixel row with the label on the left and a right-aligned state word, green when
     * enabled and red-pink when disabled.
     */
    private void drawToggleLine(GuiGraphics graphics, Font font, int x, int y, int width, String title, boolean enabled, int accent) {
        drawPanel(graphics, x, y, width, 28, 0x44100A1B, accent);
        graphics.drawString(font, title, x + 10, y + 10, accent);
        String state = enabled ? "ACTIVADO" : "DESACTIVADO";
        int color = enabled ? 0xFF70F2A0 : 0xFFFF7788;
        graphics.drawString(font, state, x + width - font.width(state) - 10, y + 10, color);
    }

    /**
     * Player card overlay. It works out its own bounds with the same rules as arcadePanelBounds
     * but with a 680×390 request and a taller 286-pixel minimum height, then stacks personal
     * stats, global leaders and per-mode top-three lists.
     */
    private void drawProfileOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        ClientboundArenaSidebarPacket s = ClientGameState.arenaSidebar;
        Font font = Minecraft.getInstance().font;

        int availableWidth = ClientGameState.isInArena()
                ? Math.max(320, screenWidth - SIDEBAR_WIDTH - 24)
                : Math.max(320, screenWidth - 24);
        int panelWidth = Math.max(320, Math.min(680, availableWidth - 18));
        int panelHeight = Math.max(286, Math.min(390, screenHeight - 28));
        int x = Math.max(10, (availableWidth - panelWidth) / 2);
        int y = Math.max(10, (screenHeight - panelHeight) / 2);

        drawPanel(graphics, x, y, panelWidth, panelHeight, 0xE8181024, 0xFFFF5FCA);
        graphics.renderOutline(x + 3, y + 3, panelWidth - 6, panelHeight - 6, 0x8865E7FF);
        graphics.fill(x + 2, y + 2, x + panelWidth - 2, y + 44, 0xEE100A1B);
        graphics.drawCenteredString(font, Component.literal("✦ TARJETA DE JUGADOR ✦"), x + panelWidth / 2, y + 10, 0xFFFF5FCA);
        graphics.drawCenteredString(font, Component.literal("HUD de estadísticas · la arena sigue visible"), x + panelWidth / 2, y + 26, 0xFF65E7FF);

        // Without a sidebar packet the card shows placeholder defaults ("Jugador", "Bronce · 1000
        // CR" and zero stats) instead of leaving rows empty.
        String player = s == null || s.playerName().isBlank() ? "Jugador" : s.playerName();
        String rank = s == null ? "Bronce · 1000 CR" : s.rankName() + " · " + s.rating() + " CR";
        graphics.drawString(font, "JUGADOR", x + 18, y + 54, 0xFFB6A9C5);
        graphics.drawString(font, trim(player, 22), x + 92, y + 54, 0xFFF7ECFF);
        graphics.drawString(font, rank, x + panelWidth - font.width(rank) - 18, y + 54, 0xFFFFD166);

        // Stats are split into two columns at the panel's horizontal midpoint, four rows 17 pixels
        // apart, with each value drawn 100 pixels after its label by profileStat.
        int split = x + panelWidth / 2;
        int leftX = x + 18;
        int rightX = split + 10;
        int row = y + 76;
        profileStat(graphics, leftX, row, "Partidas", s == null ? "0" : Integer.toString(s.games()), 0xFFF7ECFF);
        profileStat(graphics, rightX, row, "Victorias", s == null ? "0" : Integer.toString(s.wins()), 0xFFFFD166);
        row += 17;
        profileStat(graphics, leftX, row, "Top 3", s == null ? "0" : Integer.toString(s.topThree()), 0xFFFF5FCA);
        profileStat(graphics, rightX, row, "Récord", s == null ? "0" : formatNumber(s.bestScore()), 0xFFFF5FCA);
        row += 17;
        profileStat(graphics, leftX, row, "Mejor PPS", s == null ? "0.00" : formatHundredths(s.bestPpsHundredths()), 0xFF65E7FF);
        profileStat(graphics, rightX, row, "Mejor APM", s == null ? "0.00" : formatHundredths(s.bestApmHundredths()), 0xFFFFD166);
        row += 17;
        profileStat(graphics, leftX, row, "Combo máximo", s == null ? "x0" : "x" + s.bestCombo(), 0xFF70F2A0);
        profileStat(graphics, rightX, row, "Mejor tiempo", s == null ? "0:00" : formatTime(s.bestTimeSeconds()), 0xFF70F2A0);

        // Three global-leader columns each get (panelWidth − 48) / 3 pixels: 18 left margin, two
        // 6-pixel gaps and 18 right margin. The first call computes the width inline and the next
        // two reuse globalW, which holds the same value.
        int globalY = y + 150;
        graphics.fill(x + 16, globalY - 8, x + panelWidth - 16, globalY - 6, 0x7765E7FF);
        drawGlobalLeader(graphics, x + 18, globalY, (panelWidth - 48) / 3, "PUNTOS", s == null ? List.of() : s.topScores(), 0xFFFF5FCA);
        int globalW = (panelWidth - 48) / 3;
        drawGlobalLeader(graphics, x + 24 + globalW, globalY, globalW, "LÍNEAS", s == null ? List.of() : s.topLines(), 0xFF65E7FF);
        drawGlobalLeader(graphics, x + 30 + globalW * 2, globalY, globalW, "VICTORIAS", s == null ? List.of() : s.topWins(), 0xFFFFD166);

        int modesY = y + 192;
        graphics.drawCenteredString(font, Component.literal("✦ TOP 3 DE CADA MODO ✦"), x + panelWidth / 2, modesY - 18, 0xFFB775FF);
        // Five mode columns with 5-pixel gaps: modeW = (panelWidth − 36 − 20) / 5, so a 616-wide
        // card gives 112-pixel columns.
        int gap = 5;
        int modeW = (panelWidth - 36 - gap * 4) / 5;
        drawProfileTop(graphics, x + 18, modesY, modeW, "COMPETITIVO", s == null ? List.of() : s.topVersus(), 0xFFFF5FCA);
        drawProfileTop(graphics, x + 18 + (modeW + gap), modesY, modeW, "SPRINT", s == null ? List.of() : s.topSprint(), 0xFF65E7FF);
        drawProfileTop(graphics, x + 18 + (modeW + gap) * 2, modesY, modeW, "ULTRA", s == null ? List.of() : s.topUltra(), 0xFFFFD166);
        drawProfileTop(graphics, x + 18 + (modeW + gap) * 3, modesY, modeW, "MARATÓN", s == null ? List.of() : s.topMarathon(), 0xFFB775FF);
        drawProfileTop(graphics, x + 18 + (modeW + gap) * 4, modesY, modeW, "CAOS", s == null ? List.of() : s.topChaos(), 0xFFFF7788);

        graphics.drawCenteredString(font,
                Component.literal("Esc o usa otra vez la Tarjeta de Jugador para cerrar · el movimiento sigue activo"),
                x + panelWidth / 2, y + panelHeight - 18, 0xFFB6A9C5);
    }

    /**
     * Shows only the first entry of a leaderboard as "1. name · value", with the name trimmed to
     * 12 characters; a null or empty list shows "Sin registros".
     */
    private void drawGlobalLeader(GuiGraphics graphics, int x, int y, int width, String label,
                                  List<ClientboundArenaSidebarPacket.TopEntry> entries, int accent) {
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("TOP " + label), x + width / 2, y, accent);
        String value = "Sin registros";
        if (entries != null && !entries.isEmpty()) {
            ClientboundArenaSidebarPacket.TopEntry leader = entries.getFirst();
            value = "1. " + trim(leader.name(), 12) + " · " + formatNumber(leader.value());
        }
        graphics.drawCenteredString(font, Component.literal(value), x + width / 2, y + 15, 0xFFF7ECFF);
    }

    /**
     * Draws a label and its value with a fixed 100-pixel offset, so values line up only while
     * labels stay shorter than that.
     */
    private void profileStat(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, label, x, y, 0xFFB6A9C5);
        graphics.drawString(font, value, x + 100, y, valueColor);
    }

    /**
     * Lists up to three entries, names on the left and compact values right-aligned in the accent
     * colour; the leader's name is drawn in gold.
     */
    private void drawProfileTop(GuiGraphics graphics, int x, int y, int width, String title,
                                List<ClientboundArenaSidebarPacket.TopEntry> entries, int accent) {
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal(title), x + width / 2, y, accent);
        int row = y + 18;
        if (entries == null || entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("Sin registros"), x + width / 2, row, 0xFF8F849E);
            return;
        }
        for (int i = 0; i < Math.min(3, entries.size()); i++) {
            ClientboundArenaSidebarPacket.TopEntry entry = entries.get(i);
            // Name length scales with column width, about one character per 9 pixels but never
            // under 5: a 112-pixel column allows 12 characters before trimming.
            String name = (i + 1) + ". " + trim(entry.name(), Math.max(5, width / 9));
            String value = formatCompactNumber(entry.value());
            graphics.drawString(font, name, x + 2, row, i == 0 ? 0xFFFFD166 : 0xFFF7ECFF);
            graphics.drawString(font, value, x + width - font.width(value) - 2, row, accent);
            row += 15;
        }
    }

    /**
     * Formats a value stored in hundredths as a decimal, clamping negatives to zero: 305 becomes
     * "3.05", 1234 becomes "12.34", −7 becomes "0.00".
     */
    private String formatHundredths(int value) {
        int safe = Math.max(0, value);
        return String.format(Locale.ROOT, "%d.%02d", safe / 100, safe % 100);
    }

    /**
     * Comma-grouped thousands with Locale.ROOT so the separator does not change with the user's
     * locale: 12345 becomes "12,345"; negatives print as "0".
     */
    private String formatNumber(int value) {
        return String.format(Locale.ROOT, "%,d", Math.max(0, value));
    }

    /**
     * Shortens large values for narrow columns: 9999 stays "9999", 12345 becomes "12.3k", 2500000
     * becomes "2.5M". The k form starts at 10,000 so four-digit values stay exact.
     */
    private String formatCompactNumber(int value) {
        int safe = Math.max(0, value);
        if (safe >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", safe / 1_000_000.0);
        if (safe >= 10_000) return String.format(Locale.ROOT, "%.1fk", safe / 1_000.0);
        return Integer.toString(safe);
    }

    /**
     * Lobby panel: mode title, status line, player count and the player's own cabin, then one card
     * per seat laid out four to a row, and a two-line footer.
     */
    private void drawWaitingScreen(GuiGraphics graphics, int width, int height) {
        // In the arena only the area left of the sidebar (minus an 18-pixel margin) gets the faint
        // tint, so the sidebar is not dimmed twice.
        int visibleArea = ClientGameState.isInArena() ? Math.max(320, width - SIDEBAR_WIDTH - 18) : width;
        graphics.fill(0, 0, visibleArea, height, 0x22040818);
        Font font = Minecraft.getInstance().font;
        ClientboundMatchStatePacket match = ClientGameState.match;

        // The panel is at most 520×272, leaves 32 pixels of horizontal room, and is centred within
        // the available width.
        int availableWidth = ClientGameState.isInArena() ? Math.max(300, width - SIDEBAR_WIDTH - 30) : width;
        int panelWidth = Math.min(520, availableWidth - 32);
        int panelHeight = Math.min(272, height - 56);
        int x = Math.max(16, (availableWidth - panelWidth) / 2);
        // The top edge sits a third of the way down the free space, clamped between 22 and 58
        // pixels, so the panel stays near the top on tall screens.
        int y = Math.max(22, Math.min(58, (height - panelHeight) / 3));

        drawPanel(graphics, x, y, panelWidth, panelHeight, 0xD9120D24, 0xFFF06ACF);
        graphics.fill(x, y, x + panelWidth, y + 4, 0xFFFF65D4);
        graphics.drawCenteredString(font,
                Component.literal("✦ TETRIS · " + currentModeName().toUpperCase(Locale.ROOT) + " ✦"),
                x + panelWidth / 2, y + 14, 0xFFFFFFFF);

        // Match state 1 shows the countdown; otherwise a missing-player count is shown while below
        // the minimum, and once the minimum is reached the countdown is reported as being
        // prepared.
        String status;
        int statusColor;
        if (match.stateId() == 1) {
            status = "La partida comienza en " + match.countdownSecondsRemaining() + " segundos";
            statusColor = 0xFFFFD166;
        } else if (match.playerCount() < match.minPlayers()) {
            status = "Esperando jugadores · faltan " + (match.minPlayers() - match.playerCount());
            statusColor = 0xFF8DEBFF;
        } else {
            status = "Preparando la cuenta regresiva";
            statusColor = 0xFFFFD166;
        }
        graphics.drawCenteredString(font, Component.literal(status), x + panelWidth / 2, y + 36, statusColor);
        // Slot indices are zero-based on the wire, so one is added for display: slot 0 is shown as
        // cabin 1.
        graphics.drawCenteredString(font,
                Component.literal("Jugadores " + match.playerCount() + "/" + match.maxPlayers()
                        + "   ·   Tu cabina: " + (match.slotIndex() + 1)),
                x + panelWidth / 2, y + 52, 0xFFEADDF7);

        int cardsTop = y + 78;
        int gap = 8;
        // Four cards per row between 15-pixel side margins with three 8-pixel gaps: a 520-wide
        // panel gives (520 − 30 − 24) / 4 = 116-pixel cards.
        int cardWidth = (panelWidth - 30 - gap * 3) / 4;
        int cardHeight = 56;
        List<ClientboundOpponentsStatePacket.OpponentSummary> players = ClientGameState.opponents;
        // One card per seat up to maxPlayers; slot / 4 and slot % 4 give row and column, so slot 5
        // lands in row 1, column 1.
        for (int slot = 0; slot < match.maxPlayers(); slot++) {
            int row = slot / 4;
            int col = slot % 4;
            int cardX = x + 15 + col * (cardWidth + gap);
            int cardY = cardsTop + row * (cardHeight + gap);
            // Occupancy comes from the opponents list matched by slot index; a seat with no
            // matching entry is drawn as available.
            ClientboundOpponentsStatePacket.OpponentSummary occupant = findBySlot(players, slot);
            boolean occupied = occupant != null;
            boolean mine = slot == match.slotIndex();
            // The player's own seat wins over plain occupancy for its colours, so it stays pink
            // even though it is also occupied.
            int border = mine ? 0xFFFF70D7 : occupied ? 0xFF66E4FF : 0xFF5B536B;
            int fill = mine ? 0xD13B174A : occupied ? 0xC51B243B : 0xA6151220;
            drawPanel(graphics, cardX, cardY, cardWidth, cardHeight, fill, border);
            graphics.drawCenteredString(font, Component.literal("CABINA " + (slot + 1)), cardX + cardWidth / 2, cardY + 7, border);
            String name = occupied ? occupant.name() : "Disponible";
            graphics.drawCenteredString(font, Component.literal(name), cardX + cardWidth / 2, cardY + 24, occupied ? 0xFFFFFFFF : 0xFF958DA5);
            graphics.drawCenteredString(font,
                    Component.literal(occupied ? (mine ? "TÚ" : "LISTO") : "ENTRA AQUÍ"),
                    cardX + cardWidth / 2, cardY + 41,
                    occupied ? (mine ? 0xFFFFA7E4 : 0xFF8EEDB8) : 0xFF817A8E);
        }

        // The footer is anchored 42 pixels above the panel bottom, so it stays in place whatever
        // the card grid's height.
        int footerY = y + panelHeight - 42;
        graphics.drawCenteredString(font,
                Component.literal("Tu personaje permanece en la cabina hasta terminar la partida"),
                x + panelWidth / 2, footerY, 0xFFD7CCEA);
        graphics.drawCenteredString(font,
                Component.literal("/tetris leave para salir · Esc continúa disponible"),
                x + panelWidth / 2, footerY + 14, 0xFFBFA9CF);
    }

    /**
     * One-line hint bar at the top of the area left of the sidebar, at most 520 pixels wide and
     * centred there.
     */
    private void drawQueueHint(GuiGraphics graphics, int width) {
        int panelWidth = Math.min(520, width - SIDEBAR_WIDTH - 40);
        int x = Math.max(12, (width - SIDEBAR_WIDTH - panelWidth) / 2);
        int y = 18;
        drawPanel(graphics, x, y, panelWidth, 24, 0xC9120D24, 0xFFFF70D7);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font,
                Component.literal("Elige un modo y mantente sobre uno de sus 8 puestos para entrar"),
                x + panelWidth / 2, y + 8, 0xFF8DEBFF);
    }

    /**
     * Right-hand column with three stacked panels: header, game info and room stats, plus a
     * leaderboard preview outside matches. Each panel's top is derived from the previous panel's
     * bottom plus an 8-pixel gap.
     */
    private void drawArenaSidebar(GuiGraphics graphics, int screenWidth, int screenHeight) {
        ClientboundArenaSidebarPacket sidebar = ClientGameState.arenaSidebar;
        if (sidebar == null) {
            return;
        }

        // The column is SIDEBAR_WIDTH wide and inset 10 pixels from the right edge of the screen.
        int x = screenWidth - SIDEBAR_WIDTH - 10;
        int width = SIDEBAR_WIDTH;
        Font font = Minecraft.getInstance().font;

        int headerY = 14;
        int headerHeight = 34;
        drawPanel(graphics, x, headerY, width, headerHeight, 0xE0120D24, 0xFFFF70D7);
        graphics.fill(x, headerY, x + width, headerY + 4, 0xFFFF70D7);
        graphics.drawCenteredString(font, Component.literal("✦ TETRIS ARCADE ✦"), x + width / 2, headerY + 12, 0xFFFFA7E4);

        int gameY = headerY + headerHeight + 8;
        // While playing the game panel grows from 129 to 183 pixels to hold the six extra board
        // rows drawn below.
        int gameHeight = ClientGameState.isPlaying() ? 183 : 129;
        drawPanel(graphics, x, gameY, width, gameHeight, 0xDA120D24, 0xFF66E4FF);
        graphics.fill(x, gameY, x + width, gameY + 4, 0xFF66E4FF);
        graphics.drawCenteredString(font, Component.literal("✦ JUEGO ✦"), x + width / 2, gameY + 11, 0xFFFFFFFF);

        int row = gameY + 30;
        drawSidebarRow(graphics, font, x, width, row, "Modo", sidebar.modeName(), 0xFFFFA7E4);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Estado", stateText(sidebar), stateColor(sidebar));
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Jugadores", sidebar.playerCount() + "/" + sidebar.maxPlayers(), 0xFF8DEBFF);
        row += 17;
        // A non-negative slot index means the player holds a cabin; otherwise the row tells them
        // to step on a seat.
        if (sidebar.slotIndex() >= 0) {
            drawSidebarRow(graphics, font, x, width, row, "Cabina", String.valueOf(sidebar.slotIndex() + 1), 0xFFFF8DD8);
            row += 17;
        } else {
            drawSidebarRow(graphics, font, x, width, row, "Cola", "Pisa un puesto", 0xFF9EEDB8);
            row += 17;
        }

        // Live board rows are shown only during play. Outside play a non-negative countdown is
        // shown instead; a negative one means there is nothing to count down.
        ClientboundBoardStatePacket board = ClientGameState.board;
        if (board != null && ClientGameState.isPlaying()) {
            drawSidebarRow(graphics, font, x, width, row, "Puntos", String.valueOf(board.score()), 0xFFFFD166);
            row += 17;
            drawSidebarRow(graphics, font, x, width, row, "Líneas / Nivel", board.linesCleared() + " / " + board.level(), 0xFF8DEBFF);
            row += 17;
            // The shown multiplier is one above the raw combo field, so combo 2 reads "x3", and 0
            // shows a dash. Back-to-back is appended to the same row.
            String comboText = board.combo() > 0 ? "x" + (board.combo() + 1) : "—";
            if (board.backToBack()) {
                comboText += " · B2B";
            }
            drawSidebarRow(graphics, font, x, width, row, "Combo", comboText, 0xFFFF8DD8);
            row += 17;
            // Example: 5 pending lines with 2 ready show "5 ¡LISTO!" in red; 5 pending with none
            // ready show "5 en cola" in yellow; no pending shows "0".
            String garbageText = board.pendingGarbage() > 0
                    ? board.pendingGarbage() + (board.readyGarbage() > 0 ? " ¡LISTO!" : " en cola")
                    : "0";
            drawSidebarRow(graphics, font, x, width, row, "Basura", garbageText,
                    board.readyGarbage() > 0 ? 0xFFFF5A70 : 0xFFFFD166);
            row += 17;
            // Both rates arrive as integer hundredths and are formatted by decimal100, e.g. 215 /
            // 4820 shows "2.15 / 48.20".
            String pace = decimal100(board.ppsHundredths()) + " / " + decimal100(board.apmHundredths());
            drawSidebarRow(graphics, font, x, width, row, "PPS / APM", pace, 0xFF9EEDB8);
            row += 17;
            drawSidebarRow(graphics, font, x, width, row, "Tiempo", formatTime(board.elapsedSeconds()), 0xFFD9C8EF);
        } else if (sidebar.countdownSeconds() >= 0) {
            drawSidebarRow(graphics, font, x, width, row, "Inicio", sidebar.countdownSeconds() + "s", 0xFFFFD166);
        }

        // The room panel's top follows the game panel, so its position moves down by 54 pixels
        // while playing.
        int roomY = gameY + gameHeight + 8;
        int roomHeight = 188;
        drawPanel(graphics, x, roomY, width, roomHeight, 0xDA120D24, 0xFFFF70D7);
        graphics.fill(x, roomY, x + width, roomY + 4, 0xFFFF70D7);
        graphics.drawCenteredString(font, Component.literal("✦ SALA ✦"), x + width / 2, roomY + 11, 0xFFFFFFFF);

        row = roomY + 30;
        drawSidebarRow(graphics, font, x, width, row, "Jugador", trim(sidebar.playerName(), 15), 0xFFFFA7E4);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Rango", sidebar.rankName() + " · " + sidebar.rating(), 0xFFFFD166);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Victorias", String.valueOf(sidebar.wins()), 0xFFFFD166);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Top 3", String.valueOf(sidebar.topThree()), 0xFFFF8DD8);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Partidas", String.valueOf(sidebar.games()), 0xFFBEB4CE);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Récord", sidebar.bestScore() + " pts", 0xFFFF8DD8);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Mejor líneas", String.valueOf(sidebar.bestLines()), 0xFF8DEBFF);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Mejor nivel", String.valueOf(sidebar.bestLevel()), 0xFF9EEDB8);
        row += 17;
        drawSidebarRow(graphics, font, x, width, row, "Mejor tiempo", formatTime(sidebar.bestTimeSeconds()), 0xFFD9C8EF);

        // The leaderboard preview appears only outside lobbies and matches, and only when the
        // screen is at least 540 scaled pixels tall, since it hangs below the room panel.
        if (!ClientGameState.isInLobbyOrMatch() && screenHeight >= 540) {
            int topY = roomY + roomHeight + 8;
            drawTopPreview(graphics, x, topY, width, sidebar.topScores());
        }
    }

    /**
     * Small top-scores box under the room panel showing up to three raw score values.
     */
    private void drawTopPreview(GuiGraphics graphics, int x, int y, int width,
                                List<ClientboundArenaSidebarPacket.TopEntry> entries) {
        // The box keeps room for at least one row so the empty message fits: 0 entries give 48
        // pixels, 2 give 64, and 5 or more give 80.
        int height = 32 + Math.max(1, Math.min(3, entries.size())) * 16;
        drawPanel(graphics, x, y, width, height, 0xD5120D24, 0xFFFFD166);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("TOP PUNTOS"), x + width / 2, y + 8, 0xFFFFD166);
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("Sin registros"), x + width / 2, y + 26, 0xFF958DA5);
            return;
        }

        int row = y + 26;
        for (int i = 0; i < Math.min(3, entries.size()); i++) {
            ClientboundArenaSidebarPacket.TopEntry entry = entries.get(i);
            graphics.drawString(font, (i + 1) + ". " + trim(entry.name(), 13), x + 8, row, i == 0 ? 0xFFFFD166 : 0xFFFFFFFF);
            // Raw integer value here, unlike the grouped or compact formats used in the profile
            // overlay.
            String value = String.valueOf(entry.value());
            graphics.drawString(font, value, x + width - 8 - font.width(value), row, 0xFF8DEBFF);
            row += 16;
        }
    }

    /**
     * One label/value row: the label is fixed 9 pixels in, and the value is right-aligned 9 pixels
     * from the panel edge.
     */
    private void drawSidebarRow(GuiGraphics graphics, Font font, int x, int width, int y, String label, String value, int color) {
        graphics.drawString(font, label, x + 9, y, 0xFFBEB4CE);
        // Long values are not allowed to start before x + 78, so they run past the right edge
        // rather than overlapping the label.
        int valueX = Math.max(x + 78, x + width - 9 - font.width(value));
        graphics.drawString(font, value, valueX, y, color);
    }

    /**
     * Draws the settled cells of the player's grid; the falling piece and its ghost are drawn
     * afterwards by drawGhostAndCurrent so they appear on top.
     */
    private void drawBoard(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        byte[] grid = board.grid();
        // Rows 0-3 are the hidden spawn area and are not drawn
        for (int y = 4; y < Board.HEIGHT; y++) {
            for (int x = 0; x < Board.WIDTH; x++) {
                // The grid is a flat row-major array, so cell (x, y) sits at index y * WIDTH + x.
                int value = grid[y * Board.WIDTH + x];
                int screenY = BOARD_TOP + (y - 4) * CELL;
                int screenX = BOARD_LEFT + x * CELL;
                // Empty cells get a dark translucent fill; any other value v uses COLORS[v − 1].
                int color = value == 0 ? 0xB0181720 : COLORS[value - 1];
                graphics.fill(screenX, screenY, screenX + CELL - 1, screenY + CELL - 1, color);
                graphics.renderOutline(screenX, screenY, CELL, CELL, value == 0 ? 0x403C3946 : 0x70FFFFFF);
            }
        }
        // The frame is sized for a fixed 10×20 visible area and padded 2 pixels on every side.
        graphics.renderOutline(BOARD_LEFT - 2, BOARD_TOP - 2, CELL * 10 + 4, CELL * 20 + 4, 0xFFFF70D7);
    }

    /**
     * Draws the ghost first and the active piece second at each cell, so where they overlap the
     * solid piece covers the ghost. Offsets come from the piece type's cell table for the current
     * rotation.
     */
    private void drawGhostAndCurrent(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        TetrominoType type = TetrominoType.values()[board.currentType()];
        int color = COLORS[board.currentType()];
        for (int[] cell : type.cells[board.currentRotation()]) {
            int gx = board.currentX() + cell[0];
            // The ghost keeps the piece's RGB but swaps the alpha byte for 0x55, e.g. 0xFF123456
            // becomes 0x55123456.
            drawCellIfVisible(graphics, gx, board.ghostY() + cell[1], (color & 0x00FFFFFF) | 0x55000000);
            drawCellIfVisible(graphics, gx, board.currentY() + cell[1], color);
        }
    }

    /**
     * Skips cells still in the four hidden spawn rows and shifts the rest up by four rows, the
     * same mapping drawBoard uses. Only the vertical position is checked here.
     */
    private void drawCellIfVisible(GuiGraphics graphics, int gx, int gy, int color) {
        if (gy < 4) {
            return;
        }
        int screenX = BOARD_LEFT + gx * CELL;
        int screenY = BOARD_TOP + (gy - 4) * CELL;
        graphics.fill(screenX, screenY, screenX + CELL - 1, screenY + CELL - 1, color);
        graphics.renderOutline(screenX, screenY, CELL, CELL, 0x80FFFFFF);
    }

    /**
     * Fixed 54×48 hold box left of the board, level with its top edge.
     */
    private void drawHold(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        int boxX = 10;
        int boxY = BOARD_TOP;
        drawPanel(graphics, boxX, boxY, 54, 48, 0xC8120D24, 0xFFB775FF);
        graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("HOLD"), boxX + 27, boxY + 5, 0xFFE7C9FF);
        // A negative hold type means nothing is held, so only the empty box and its label are
        // drawn.
        if (board.holdType() >= 0) {
            drawMiniPiece(graphics, TetrominoType.values()[board.holdType()], boxX + 9, boxY + 18, COLORS[board.holdType()]);
        }
    }

    /**
     * Next pieces are stacked right of the garbage meter, one box per byte in the queue, as many
     * as the packet sends.
     */
    private void drawNextQueue(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        int boxX = BOARD_LEFT + CELL * 10 + 14;
        int boxY = BOARD_TOP;
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("NEXT"), boxX + 28, boxY - 14, 0xFFE7C9FF);
        byte[] next = board.nextQueue();
        for (int i = 0; i < next.length; i++) {
            int type = next[i];
            // Boxes are 42 pixels tall on a 48-pixel pitch, leaving a 6-pixel gap between
            // previews.
            int y = boxY + i * 48;
            drawPanel(graphics, boxX, y, 56, 42, 0xC8120D24, 0xFF5C536D);
            drawMiniPiece(graphics, TetrominoType.values()[type], boxX + 9, y + 8, COLORS[type]);
        }
    }

    /**
     * Draws a piece in its spawn rotation (index 0) at 9 pixels per cell, each filled 8 pixels
     * wide for a visible seam.
     */
    private void drawMiniPiece(GuiGraphics graphics, TetrominoType type, int x, int y, int color) {
        int size = 9;
        for (int[] cell : type.cells[0]) {
            graphics.fill(x + cell[0] * size, y + cell[1] * size, x + cell[0] * size + size - 1, y + cell[1] * size + size - 1, color);
        }
    }

    /**
     * Vertical bar just right of the board, as tall as the visible 20 rows, filling from the
     * bottom with pending garbage and, on top of that, the part that is ready to land.
     */
    private void drawGarbageMeter(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        int x = BOARD_LEFT + CELL * 10 + 3;
        int y = BOARD_TOP;
        int width = 7;
        int height = CELL * 20;
        graphics.fill(x, y, x + width, y + height, 0xB0100D18);
        graphics.renderOutline(x, y, width, height, 0xFF6B5A78);

        // Both amounts are capped at 20 lines, and ready is capped at pending so the ready bar is
        // never taller than the pending one.
        int pending = Math.min(20, board.pendingGarbage());
        int ready = Math.min(pending, board.readyGarbage());
        // 360 / 20 = 18 pixels per line, one board cell, so 3 pending lines make a 54-pixel bar.
        int pixelsPerLine = Math.max(1, height / 20);
        int pendingHeight = pending * pixelsPerLine;
        int readyHeight = ready * pixelsPerLine;
        if (pendingHeight > 0) {
            // Pending is filled first and ready is drawn over it from the same bottom edge, so
            // only the part not yet ready stays in the pending colour.
            graphics.fill(x + 1, y + height - pendingHeight, x + width - 1, y + height, 0xFFFFB347);
        }
        if (readyHeight > 0) {
            // While pulse ticks remain the ready bar alternates white and red in blocks of four
            // ticks: ticks 1–3 and 8–11 are white, 4–7 red.
            int readyColor = ClientGameState.garbagePulseTicks > 0 && ((ClientGameState.garbagePulseTicks / 4) % 2 == 0)
                    ? 0xFFFFFFFF : 0xFFFF405D;
            graphics.fill(x + 1, y + height - readyHeight, x + width - 1, y + height, readyColor);
        }
    }

    /**
     * Stacked text lines above the board, 12 pixels apart from y = 8, describing the last clear,
     * bonuses, cancelled garbage and attacks.
     */
    private void drawActionFeedback(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        String main = clearTypeLabel(board.lastClearType());
        if (board.lastPerfectClear()) {
            main = "PERFECT CLEAR";
        }
        // With no clear label and no garbage applied nothing is drawn, so the combo, back-to-back
        // and cancel lines only show alongside one of those two.
        if (main.isEmpty() && board.lastGarbageApplied() <= 0) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // BOARD_LEFT + 90 is the centre of the ten-cell board (10 × 18 / 2).
        int centerX = BOARD_LEFT + 90;
        int y = 8;
        if (!main.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal(main), centerX, y, board.lastPerfectClear() ? 0xFFFFD166 : 0xFFFF8DD8);
            y += 12;
        }
        if (board.lastBackToBackBonus()) {
            graphics.drawCenteredString(font, Component.literal("BACK-TO-BACK"), centerX, y, 0xFFB775FF);
            y += 12;
        }
        if (board.combo() > 0) {
            graphics.drawCenteredString(font, Component.literal("COMBO x" + (board.combo() + 1)), centerX, y, 0xFF8DEBFF);
            y += 12;
        }
        if (board.lastGarbageCanceled() > 0) {
            graphics.drawCenteredString(font, Component.literal("Cancelaste " + board.lastGarbageCanceled() + " líneas"), centerX, y, 0xFF9EEDB8);
            y += 12;
        }
        // An attack sent is reported in place of garbage received, so at most one of these two
        // lines is shown.
        if (board.lastAttackSent() > 0) {
            graphics.drawCenteredString(font, Component.literal("Ataque enviado: " + board.lastAttackSent()), centerX, y, 0xFFFFD166);
        } else if (board.lastGarbageApplied() > 0) {
            graphics.drawCenteredString(font, Component.literal("Entraron " + board.lastGarbageApplied() + " líneas"), centerX, y, 0xFFFF5A70);
        }
    }

    /**
     * Maps the packet's clear-type code to a label; 0 and any unknown code give an empty string,
     * which callers treat as "no clear".
     */
    private String clearTypeLabel(int type) {
        return switch (type) {
            case 1 -> "SINGLE";
            case 2 -> "DOUBLE";
            case 3 -> "TRIPLE";
            case 4 -> "TETRIS";
            case 5 -> "T-SPIN";
            case 6 -> "T-SPIN SINGLE";
            case 7 -> "T-SPIN DOUBLE";
            case 8 -> "T-SPIN TRIPLE";
            default -> "";
        };
    }

    /**
     * Big countdown tile near the bottom of the content area, shown only in match state 1 and only
     * for the last five seconds.
     */
    private void drawCountdownPulse(GuiGraphics graphics, int width, int height) {
        ClientboundMatchStatePacket match = ClientGameState.match;
        if (match == null || match.stateId() != 1) {
            return;
        }
        int seconds = match.countdownSecondsRemaining();
        // Negative values and anything above 5 are ignored, so the tile appears only for 5, 4, 3,
        // 2, 1 and the 0 frame that reads "¡YA!".
        if (seconds < 0 || seconds > 5) {
            return;
        }
        // In the arena the tile is centred in the space left of the sidebar.
        int contentRight = ClientGameState.isInArena() ? width - SIDEBAR_WIDTH - 18 : width;
        int panelW = 92;
        int panelH = 72;
        int x = Math.max(12, (contentRight - panelW) / 2);
        int y = Math.max(10, height - panelH - 20);
        // The last second and the start frame switch the border and number to the gold accent.
        int border = seconds <= 1 ? 0xFFFFD166 : 0xFFFF70D7;
        drawPanel(graphics, x, y, panelW, panelH, 0xDA120D24, border);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal(seconds <= 0 ? "¡YA!" : Integer.toString(seconds)), x + panelW / 2, y + 20, border);
        graphics.drawCenteredString(font, Component.literal("PREPÁRATE"), x + panelW / 2, y + 47, 0xFFFFFFFF);
    }

    /**
     * Performance box under the next queue showing PPS, APM and total attacks, with every value
     * right-aligned.
     */
    private void drawCompetitiveMetrics(GuiGraphics graphics, ClientboundBoardStatePacket board, int width) {
        int x = BOARD_LEFT + CELL * 10 + 14;
        int y = BOARD_TOP + 248;
        // The width follows the space between the queue and the sidebar, clamped to 128–168
        // pixels.
        int panelW = Math.min(168, Math.max(128, width - SIDEBAR_WIDTH - x - 20));
        if (panelW < 120) {
            return;
        }
        drawPanel(graphics, x, y, panelW, 82, 0xD3120D24, 0xFF65E7FF);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("RENDIMIENTO"), x + panelW / 2, y + 8, 0xFF8DEBFF);
        graphics.drawString(font, "PPS", x + 10, y + 27, 0xFFBEB4CE);
        graphics.drawString(font, decimal100(board.ppsHundredths()), x + panelW - 10 - font.width(decimal100(board.ppsHundredths())), y + 27, 0xFFFFFFFF);
        graphics.drawString(font, "APM", x + 10, y + 43, 0xFFBEB4CE);
        graphics.drawString(font, decimal100(board.apmHundredths()), x + panelW - 10 - font.width(decimal100(board.apmHundredths())), y + 43, 0xFFFFD166);
        graphics.drawString(font, "Ataques", x + 10, y + 59, 0xFFBEB4CE);
        String attacks = Integer.toString(board.totalAttackSent());
        graphics.drawString(font, attacks, x + panelW - 10 - font.width(attacks), y + 59, 0xFFFF8DD8);
    }

    /**
     * Flashes a warning frame when the stack is high or a lot of garbage is waiting.
     */
    private void drawDangerWarning(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        // Topmost occupied row, including the hidden spawn rows
        int highest = Board.HEIGHT;
        byte[] grid = board.grid();
        for (int y = 0; y < Board.HEIGHT; y++) {
            boolean occupied = false;
            for (int x = 0; x < Board.WIDTH; x++) {
                if (grid[y * Board.WIDTH + x] != 0) {
                    occupied = true;
                    break;
                }
            }
            if (occupied) {
                highest = y;
                break;
            }
        }
        // highest ≤ 7 means a block sits in the hidden spawn rows (0–3) or in the top four visible
        // rows (4–7); 8 or more pending garbage lines also trigger the warning.
        boolean danger = highest <= 7 || board.pendingGarbage() >= 8;
        if (!danger) {
            return;
        }
        // Uses wall-clock time rather than game ticks: the two colours swap every 180 ms, so the
        // pulse keeps going even if the game state is not updating.
        int pulse = (System.currentTimeMillis() / 180L & 1L) == 0L ? 0xFFFF394F : 0xFFFF9B6A;
        graphics.renderOutline(BOARD_LEFT - 5, BOARD_TOP - 5, CELL * 10 + 10, CELL * 20 + 10, pulse);
        graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("¡PELIGRO!"), BOARD_LEFT + 90, BOARD_TOP + 6, pulse);
    }

    /**
     * Spectator screen: tints the area left of the sidebar, then shows a syncing message, the grid
     * of all boards, or one focused board, depending on state.
     */
    private void drawSpectatorExperience(GuiGraphics graphics, int width, int height) {
        List<ClientboundSpectatorStatePacket.BoardSnapshot> boards = ClientGameState.spectatorBoards;
        // Unlike the arena-only checks elsewhere, the spectator view always reserves the sidebar
        // column, with a 330-pixel minimum width.
        int contentRight = Math.max(330, width - SIDEBAR_WIDTH - 18);
        graphics.fill(0, 0, contentRight, height, 0x26040818);
        // An empty snapshot list means no spectator data has arrived yet, so a placeholder panel
        // is shown instead of a blank screen.
        if (boards.isEmpty()) {
            int x = Math.max(12, (contentRight - 330) / 2);
            int y = Math.max(22, height / 2 - 44);
            drawPanel(graphics, x, y, 330, 88, 0xE0120D24, 0xFF65E7FF);
            graphics.drawCenteredString(Minecraft.getInstance().font,
                    Component.literal("SINCRONIZANDO TABLEROS…"), x + 165, y + 35, 0xFF8DEBFF);
            return;
        }
        if (ClientGameState.spectatorOverview) {
            drawSpectatorOverview(graphics, contentRight, height, boards);
        } else {
            drawSpectatorFocus(graphics, contentRight, height, boards);
        }
    }

    /**
     * Grid of every player's board with a header, each card showing name, mini board and a
     * one-line summary.
     */
    private void drawSpectatorOverview(GuiGraphics graphics, int contentRight, int height,
                                       List<ClientboundSpectatorStatePacket.BoardSnapshot> boards) {
        Font font = Minecraft.getInstance().font;
        int headerW = Math.min(520, contentRight - 28);
        int hx = Math.max(12, (contentRight - headerW) / 2);
        drawPanel(graphics, hx, 12, headerW, 42, 0xE0120D24, 0xFFFF70D7);
        graphics.drawCenteredString(font, Component.literal("✦ MODO ESPECTADOR · VISTA GENERAL ✦"), hx + headerW / 2, 21, 0xFFFFA7E4);
        graphics.drawCenteredString(font,
                Component.literal("← Anterior   ·   G Vista general   ·   Siguiente →"),
                hx + headerW / 2, 36, 0xFF8DEBFF);

        // Up to four columns and as many rows as needed: 6 boards give 4 columns and (6 + 3) / 4 =
        // 2 rows.
        int columns = Math.min(4, Math.max(1, boards.size()));
        int rows = (boards.size() + columns - 1) / columns;
        // Cell size is the height left under the header divided by 32 pixels per row of cards,
        // clamped to 3–6. With 2 rows on a 480-high screen: 384 / 64 = 6; a single row gives 12,
        // clamped to 6.
        int cell = Math.max(3, Math.min(6, (height - 96) / Math.max(1, rows * 20 + rows * 12)));
        // A card is the 10×20 board plus a 9-pixel margin each side, and 31 extra pixels of height
        // for the name and footer; at cell 6 that is 78×151.
        int cardW = 10 * cell + 18;
        int cardH = 20 * cell + 31;
        int gap = 10;
        int totalW = columns * cardW + (columns - 1) * gap;
        int startX = Math.max(8, (contentRight - totalW) / 2);
        int startY = 66;
        for (int i = 0; i < boards.size(); i++) {
            ClientboundSpectatorStatePacket.BoardSnapshot board = boards.get(i);
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (cardW + gap);
            int y = startY + row * (cardH + gap);
            // Colour shows status: one colour for connected and alive, gold for alive but
            // disconnected, grey for eliminated.
            int border = board.alive()
                    ? (board.connected() ? 0xFF65E7FF : 0xFFFFD166)
                    : 0xFF6D6878;
            drawPanel(graphics, x, y, cardW, cardH, 0xD6120D24, border);
            graphics.drawCenteredString(font, Component.literal(trim(board.name(), 12)), x + cardW / 2, y + 7,
                    board.alive() ? 0xFFFFFFFF : 0xFF8A8493);
            drawSnapshotBoard(graphics, board, x + 9, y + 21, cell, false);
            // Living players show lines and PPS; eliminated ones show "ELIMINADO" and their final
            // place when one has been assigned.
            String footer = board.alive()
                    ? board.linesCleared() + "L · " + decimal100(board.ppsHundredths()) + " PPS"
                    : "ELIMINADO" + (board.placement() > 0 ? " · #" + board.placement() : "");
            graphics.drawCenteredString(font, Component.literal(footer), x + cardW / 2, y + cardH - 10,
                    board.alive() ? 0xFFFFD166 : 0xFF898392);
        }
    }

    /**
     * Large view of the selected player's board with a live stats panel, a strip of mini boards
     * for everyone below, and a short toast after switching.
     */
    private void drawSpectatorFocus(GuiGraphics graphics, int contentRight, int height,
                                    List<ClientboundSpectatorStatePacket.BoardSnapshot> boards) {
        ClientboundSpectatorStatePacket.BoardSnapshot selected = ClientGameState.selectedSpectatorBoard();
        // When no board is selected, ClientGameState is asked to go back to the general view and
        // this frame draws the overview, so the screen is never left empty.
        if (selected == null) {
            ClientGameState.spectatorGeneral();
            drawSpectatorOverview(graphics, contentRight, height, boards);
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The mini strip sits 86 pixels from the bottom but never above y = 300, and the main cell
        // size fits the board between y = 88 and the strip, clamped to 7–14. A 480-high screen
        // gives miniY 394 and cell min(14, 306 / 20 = 15) = 14; a 360-high one gives miniY 300 and
        // cell 10.
        int miniY = Math.max(300, height - 86);
        int cell = Math.max(7, Math.min(14, (miniY - 88) / 20));
        int boardW = 10 * cell;
        int boardH = 20 * cell;
        int statsW = 170;
        int totalW = boardW + 18 + statsW;
        // Board plus an 18-pixel gap plus the 170-pixel stats panel are centred together in the
        // content area.
        int x = Math.max(14, (contentRight - totalW) / 2);
        int y = 52;
        int headerW = Math.min(contentRight - 24, totalW + 20);
        drawPanel(graphics, Math.max(12, x - 10), 10, headerW, 34, 0xE0120D24, 0xFFFF70D7);
        graphics.drawCenteredString(font, Component.literal("OBSERVANDO A: " + trim(selected.name(), 20)),
                Math.max(12, x - 10) + headerW / 2, 22, 0xFFFFA7E4);

        drawPanel(graphics, x - 4, y - 4, boardW + 8, boardH + 8, 0xE0120D24, 0xFFFF70D7);
        drawSnapshotBoard(graphics, selected, x, y, cell, true);
        int sx = x + boardW + 18;
        // The stats panel matches the board height but is capped at 220 pixels.
        drawPanel(graphics, sx, y, statsW, Math.min(boardH, 220), 0xE0120D24, 0xFF65E7FF);
        graphics.drawCenteredString(font, Component.literal("DATOS EN VIVO"), sx + statsW / 2, y + 10, 0xFF8DEBFF);
        int row = y + 32;
        // Each call returns the next row position, 18 pixels lower, so rows are chained without
        // manual offsets.
        row = spectatorStat(graphics, sx, statsW, row, "Puesto", selected.placement() > 0 ? "#" + selected.placement() : "En juego", 0xFFFFD166);
        row = spectatorStat(graphics, sx, statsW, row, "Puntos", Integer.toString(selected.score()), 0xFFFF8DD8);
        row = spectatorStat(graphics, sx, statsW, row, "Líneas", Integer.toString(selected.linesCleared()), 0xFF8DEBFF);
        row = spectatorStat(graphics, sx, statsW, row, "Nivel", Integer.toString(selected.level()), 0xFFB775FF);
        row = spectatorStat(graphics, sx, statsW, row, "PPS", decimal100(selected.ppsHundredths()), 0xFFFFFFFF);
        row = spectatorStat(graphics, sx, statsW, row, "APM", decimal100(selected.apmHundredths()), 0xFFFFD166);
        row = spectatorStat(graphics, sx, statsW, row, "Ataques", Integer.toString(selected.totalAttackSent()), 0xFFFF8DD8);
        row = spectatorStat(graphics, sx, statsW, row, "Combo máx.", "x" + selected.maxCombo(), 0xFF9EEDB8);
        spectatorStat(graphics, sx, statsW, row, "Tiempo", formatTime(selected.elapsedSeconds()), 0xFFFFFFFF);

        int miniCell = 3;
        int miniCardW = 10 * miniCell + 14;
        int gap = 6;
        // Mini cards are 44 pixels wide (3-pixel cells × 10 + 14) with 6-pixel gaps; 5 boards need
        // 5 × 44 + 4 × 6 = 244 pixels.
        int totalMiniW = boards.size() * miniCardW + Math.max(0, boards.size() - 1) * gap;
        int startX = Math.max(6, (contentRight - totalMiniW) / 2);
        for (int i = 0; i < boards.size(); i++) {
            ClientboundSpectatorStatePacket.BoardSnapshot board = boards.get(i);
            int bx = startX + i * (miniCardW + gap);
            // The selected board is matched by player id, not list position, so it stays
            // highlighted if the list order changes.
            boolean active = board.playerId().equals(selected.playerId());
            int border = active ? 0xFFFF70D7 : board.alive() ? 0xFF65E7FF : 0xFF625D6B;
            drawPanel(graphics, bx, miniY, miniCardW, 76, 0xD0120D24, border);
            graphics.drawCenteredString(font, Component.literal(trim(board.name(), 7)), bx + miniCardW / 2, miniY + 5,
                    board.alive() ? 0xFFFFFFFF : 0xFF77727F);
            drawSnapshotBoard(graphics, board, bx + 7, miniY + 17, miniCell, false);
        }
        // The hint sits 80 pixels below the strip's top but never below height − 10.
        int hintY = Math.min(height - 10, miniY + 80);
        graphics.drawCenteredString(font,
                Component.literal("← ANTERIOR    G VISTA GENERAL    SIGUIENTE →"),
                contentRight / 2, hintY, 0xFF8DEBFF);
        // While switch ticks remain, a toast naming the newly watched player is drawn just under
        // the board, kept at least 54 pixels above the bottom.
        if (ClientGameState.spectatorSwitchTicks > 0) {
            int toastW = Math.min(300, contentRight - 24);
            int tx = (contentRight - toastW) / 2;
            drawPanel(graphics, tx, Math.min(height - 54, y + boardH + 10), toastW, 38, 0xE8120D24, 0xFFFF70D7);
            graphics.drawCenteredString(font,
                    Component.literal("Ahora observas a " + trim(selected.name(), 20)),
                    tx + toastW / 2, Math.min(height - 54, y + boardH + 10) + 14, 0xFFFFA7E4);
        }
    }

    /**
     * Right-aligned stat row helper; returns y + 18 so callers can chain rows.
     */
    private int spectatorStat(GuiGraphics graphics, int x, int w, int y, String label, String value, int color) {
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, label, x + 10, y, 0xFFBEB4CE);
        graphics.drawString(font, value, x + w - 10 - font.width(value), y, color);
        return y + 18;
    }

    /**
     * Renders a spectator snapshot at any cell size. Grid values and the piece type are
     * range-checked so odd data cannot index past COLORS or the piece table; eliminated boards are
     * greyed and drawn without a piece.
     */
    private void drawSnapshotBoard(GuiGraphics graphics, ClientboundSpectatorStatePacket.BoardSnapshot board,
                                   int x, int y, int cell, boolean showGhost) {
        byte[] grid = board.grid();
        for (int gy = 4; gy < Board.HEIGHT; gy++) {
            for (int gx = 0; gx < Board.WIDTH; gx++) {
                int value = grid[gy * Board.WIDTH + gx];
                // The grid value minus one is clamped into COLORS, so unexpected values still map
                // to the first or last colour.
                int color = value == 0 ? 0xB016151D : COLORS[Math.max(0, Math.min(COLORS.length - 1, value - 1))];
                // Eliminated players' cells are converted to grey, keeping their transparency.
                if (!board.alive()) {
                    color = grayscale(color);
                }
                int px = x + gx * cell;
                int py = y + (gy - 4) * cell;
                graphics.fill(px, py, px + Math.max(1, cell - 1), py + Math.max(1, cell - 1), color);
            }
        }

        // No falling piece is drawn for eliminated players or when the type is outside the piece
        // table; the frame is still drawn and this branch returns.
        if (!board.alive() || board.currentType() < 0 || board.currentType() >= TetrominoType.values().length) {
            graphics.renderOutline(x - 1, y - 1, cell * 10 + 2, cell * 20 + 2,
                    board.alive() ? 0xAAFFFFFF : 0xFF625D6B);
            return;
        }
        TetrominoType type = TetrominoType.values()[board.currentType()];
        int color = COLORS[board.currentType()];
        // floorMod keeps rotation in 0–3 even for negative or large values: −1 maps to 3, 5 maps
        // to 1.
        for (int[] offset : type.cells[Math.floorMod(board.currentRotation(), 4)]) {
            // Only the focused view passes showGhost; grid and mini cards show just the piece.
            if (showGhost) {
                drawSnapshotCell(graphics, x, y, cell, board.currentX() + offset[0], board.ghostY() + offset[1], (color & 0x00FFFFFF) | 0x50000000);
            }
            drawSnapshotCell(graphics, x, y, cell, board.currentX() + offset[0], board.currentY() + offset[1], color);
        }
        graphics.renderOutline(x - 1, y - 1, cell * 10 + 2, cell * 20 + 2, 0xAAFFFFFF);
    }

    /**
     * Skips offsets outside the grid on either axis, and the four hidden rows, so piece cells near
     * the edges never draw outside the board frame.
     */
    private void drawSnapshotCell(GuiGraphics graphics, int x, int y, int cell, int gx, int gy, int color) {
        if (gx < 0 || gx >= Board.WIDTH || gy < 4 || gy >= Board.HEIGHT) {
            return;
        }
        int px = x + gx * cell;
        int py = y + (gy - 4) * cell;
        graphics.fill(px, py, px + Math.max(1, cell - 1), py + Math.max(1, cell - 1), color);
    }

    /**
     * Averages the RGB channels and keeps alpha: 0xFF306090 has r = 48, g = 96, b = 144, average
     * 96 (0x60), giving 0xFF606060.
     */
    private int grayscale(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int gray = (r + g + b) / 3;
        return (color & 0xFF000000) | (gray << 16) | (gray << 8) | gray;
    }

    /**
     * Banner shown over the spectator view right after elimination, for as long as its ticks
     * remain.
     */
    private void drawEliminationIntro(GuiGraphics graphics, int width, int height) {
        if (ClientGameState.eliminationIntroTicks <= 0) {
            return;
        }
        int contentRight = Math.max(330, width - SIDEBAR_WIDTH - 18);
        int panelW = Math.min(390, contentRight - 28);
        int panelH = 116;
        int x = Math.max(12, (contentRight - panelW) / 2);
        int y = Math.max(20, (height - panelH) / 2);
        // Border and title colour swap every 6 ticks.
        int pulse = (ClientGameState.eliminationIntroTicks / 6) % 2 == 0 ? 0xFFFF5A70 : 0xFFFF70D7;
        drawPanel(graphics, x, y, panelW, panelH, 0xF0120D24, pulse);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("HAS SIDO ELIMINADO"), x + panelW / 2, y + 20, pulse);
        // The final place comes from the match packet; zero or no packet shows the "board locked"
        // text instead.
        int place = ClientGameState.match == null ? 0 : ClientGameState.match.placement();
        graphics.drawCenteredString(font, Component.literal(place > 0 ? "POSICIÓN FINAL: #" + place : "TABLERO BLOQUEADO"), x + panelW / 2, y + 46, 0xFFFFFFFF);
        graphics.drawCenteredString(font, Component.literal("Activando vista multitablero…"), x + panelW / 2, y + 72, 0xFF8DEBFF);
        graphics.drawCenteredString(font, Component.literal("Usa ←, → y G para cambiar la vista"), x + panelW / 2, y + 92, 0xFFBEB4CE);
    }

    /**
     * Formats hundredths with the sign carried by the integer part: 1234 gives "12.34", 5 gives
     * "0.05".
     */
    private String decimal100(int value) {
        return String.format(Locale.ROOT, "%d.%02d", value / 100, Math.abs(value % 100));
    }

    /**
     * Compact list of opponents under the sidebar's top area, one row per entry with slot, trimmed
     * name, status mark, and lines and score on the right.
     */
    private void drawOpponentsPanel(GuiGraphics graphics, int screenWidth, int screenHeight) {
        List<ClientboundOpponentsStatePacket.OpponentSummary> opponents = ClientGameState.opponents;
        if (opponents.isEmpty()) {
            return;
        }
        int width = SIDEBAR_WIDTH;
        int x = screenWidth - width - 10;
        // The panel starts at y = 280 or higher on short screens, and its height grows 18 pixels
        // per opponent up to 190.
        int y = Math.min(screenHeight - 190, 280);
        int height = Math.min(190, 38 + opponents.size() * 18);
        Font font = Minecraft.getInstance().font;
        // The alive count comes from the match packet while the total is the length of the
        // opponents list.
        int alive = ClientGameState.match == null ? 0 : ClientGameState.match.aliveCount();
        drawPanel(graphics, x, y, width, height, 0xCC120D24, 0xFF66E4FF);
        graphics.drawCenteredString(font, Component.literal("RESTANTES " + alive + "/" + opponents.size()), x + width / 2, y + 8, 0xFF8DEBFF);
        int rowY = y + 29;
        for (ClientboundOpponentsStatePacket.OpponentSummary opponent : opponents) {
            int color = opponent.alive() ? 0xFFFFFFFF : 0xFF77727F;
            // A disconnected marker takes precedence over the eliminated marker when both apply.
            String status = !opponent.connected() ? " ⏳" : !opponent.alive() ? " ✕" : "";
            graphics.drawString(font, "#" + (opponent.slotIndex() + 1) + " " + trim(opponent.name(), 10) + status, x + 8, rowY, color);
            String data = opponent.linesCleared() + "L · " + opponent.score();
            graphics.drawString(font, data, x + width - 8 - font.width(data), rowY, opponent.connected() ? 0xFFFFD166 : 0xFFFF9B6A);
            rowY += 18;
        }
    }

    /**
     * Bottom hint bar listing keys, drawn only while playing and not spectating.
     */
    private void drawControls(GuiGraphics graphics, int width, int height) {
        if (!ClientGameState.isPlaying() || ClientGameState.isSpectating()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The bar is up to 530 pixels wide and centred in the area left of the sidebar.
        int available = Math.max(300, width - SIDEBAR_WIDTH - 24);
        int panelWidth = Math.min(530, available - 20);
        int x = (available - panelWidth) / 2;
        int y = height - 32;
        drawPanel(graphics, x, y, panelWidth, 24, 0xC9120D24, 0xFF6B5A78);
        graphics.drawCenteredString(font,
                Component.literal("Mover A/D · Bajar S · Rotar W/Z · Espacio caída · C guardar · K controles"),
                x + panelWidth / 2, y + 8, 0xFFFFFFFF);
    }

    /**
     * End-of-match panel, drawn only in match state 3: title, placement and winner line, the
     * player's own totals, a standings column on wide panels, and rematch and return-timer lines.
     */
    private void drawResultOverlay(GuiGraphics graphics, int width, int height) {
        ClientboundMatchStatePacket match = ClientGameState.match;
        if (match == null || match.stateId() != 3) {
            return;
        }
        int contentRight = Math.max(330, width - SIDEBAR_WIDTH - 18);
        int panelWidth = Math.min(540, Math.max(320, contentRight - 24));
        int panelHeight = Math.min(258, height - 24);
        int x = Math.max(10, (contentRight - panelWidth) / 2);
        int y = Math.max(10, (height - panelHeight) / 2);
        // During the intro ticks the border flashes white in alternate four-tick blocks; otherwise
        // it shows gold for a win and pink for a loss.
        int pulse = ClientGameState.resultIntroTicks > 0 && ((ClientGameState.resultIntroTicks / 4) % 2 == 0)
                ? 0xFFFFFFFF
                : (match.youWon() ? 0xFFFFD166 : 0xFFFF70D7);
        drawPanel(graphics, x, y, panelWidth, panelHeight, 0xF0120D24, pulse);
        Font font = Minecraft.getInstance().font;
        String mode = currentModeName();
        // A win's title depends on the mode-name prefix: Sprint and Ultra have their own wording,
        // every other mode shows the victory text.
        String title = match.youWon()
                ? (mode.startsWith("Sprint") ? "¡SPRINT COMPLETADO!" : mode.startsWith("Ultra") ? "¡TIEMPO FINALIZADO!" : "¡VICTORIA!")
                : "✦ RESULTADOS FINALES ✦";
        graphics.drawCenteredString(font, Component.literal(title), x + panelWidth / 2, y + 13, match.youWon() ? 0xFFFFD166 : 0xFFFFA7E4);

        // A winner name is appended only when the packet's name is not blank.
        String placement = match.placement() > 0 ? "Tu posición: #" + match.placement() : "Resultado final";
        if (!match.winnerName().isBlank()) {
            placement += " · Ganador: " + trim(match.winnerName(), 15);
        }
        graphics.drawCenteredString(font, Component.literal(mode + " · " + placement), x + panelWidth / 2, y + 31, 0xFF8DEBFF);

        ClientboundBoardStatePacket board = ClientGameState.board;
        // Panels at least 470 pixels wide are split in two, with the standings on the right;
        // narrower panels push the divider to the right edge and skip the standings.
        int divider = panelWidth >= 470 ? x + panelWidth / 2 : x + panelWidth;
        int leftX = x + 18;
        int top = y + 55;
        // Personal totals come from the last board packet, so without one the left half stays
        // empty.
        if (board != null) {
            graphics.drawString(font, "PUNTOS", leftX, top, 0xFFBEB4CE);
            graphics.drawString(font, Integer.toString(board.score()), leftX + 105, top, 0xFFFF8DD8);
            graphics.drawString(font, "LÍNEAS", leftX, top + 18, 0xFFBEB4CE);
            graphics.drawString(font, Integer.toString(board.linesCleared()), leftX + 105, top + 18, 0xFF8DEBFF);
            graphics.drawString(font, "TIEMPO", leftX, top + 36, 0xFFBEB4CE);
            graphics.drawString(font, formatTime(board.elapsedSeconds()), leftX + 105, top + 36, 0xFFFFFFFF);
            graphics.drawString(font, "PPS / APM", leftX, top + 54, 0xFFBEB4CE);
            graphics.drawString(font, decimal100(board.ppsHundredths()) + " / " + decimal100(board.apmHundredths()), leftX + 105, top + 54, 0xFFFFD166);
            graphics.drawString(font, "ATAQUES", leftX, top + 72, 0xFFBEB4CE);
            graphics.drawString(font, Integer.toString(board.totalAttackSent()), leftX + 105, top + 72, 0xFFFF8DD8);
            graphics.drawString(font, "COMBO MÁX.", leftX, top + 90, 0xFFBEB4CE);
            graphics.drawString(font, "x" + board.maxCombo(), leftX + 105, top + 90, 0xFF9EEDB8);
        }
        if (panelWidth >= 470) {
            graphics.fill(divider, y + 50, divider + 1, y + panelHeight - 54, 0x7765E7FF);
            graphics.drawCenteredString(font, Component.literal("CLASIFICACIÓN"), divider + (x + panelWidth - divider) / 2, top, 0xFFFFD166);
            // Players without a placement sort as 99, after every placed player, and ties are
            // broken by slot. Example: placements 2, 0, 1 in slots 0, 1, 2 sort as the slot-2
            // player, then slot 0, then slot 1.
            List<ClientboundSpectatorStatePacket.BoardSnapshot> results = ClientGameState.spectatorBoards.stream()
                    .sorted(Comparator.comparingInt((ClientboundSpectatorStatePacket.BoardSnapshot value) ->
                            value.placement() <= 0 ? 99 : value.placement())
                            .thenComparingInt(ClientboundSpectatorStatePacket.BoardSnapshot::slotIndex))
                    .toList();
            int row = top + 21;
            for (int i = 0; i < Math.min(8, results.size()); i++) {
                ClientboundSpectatorStatePacket.BoardSnapshot result = results.get(i);
                // An unplaced player is shown with their row number, so in the example above slot
                // 1 appears as "3.".
                int place = result.placement() > 0 ? result.placement() : i + 1;
                int color = place == 1 ? 0xFFFFD166 : place <= 3 ? 0xFFFFA7E4 : 0xFFFFFFFF;
                String name = place + ". " + trim(result.name(), 14);
                graphics.drawString(font, name, divider + 14, row, color);
                String data = result.score() + " pts · " + result.linesCleared() + "L";
                graphics.drawString(font, data, x + panelWidth - 14 - font.width(data), row, 0xFF8DEBFF);
                row += 17;
            }
        }

        // Once the player has voted the line shows the vote count against the number needed;
        // before that it prompts for R.
        String voteText = match.hasVotedRematch()
                ? "Revancha solicitada: " + match.rematchVotes() + "/" + match.rematchNeeded()
                : "Pulsa R para votar una revancha";
        graphics.drawCenteredString(font, Component.literal(voteText), x + panelWidth / 2, y + panelHeight - 41,
                match.hasVotedRematch() ? 0xFF9EEDB8 : 0xFFFFD166);
        graphics.drawCenteredString(font, Component.literal("Regreso al lobby en " + match.resultSecondsRemaining() + "s · K abre controles"),
                x + panelWidth / 2, y + panelHeight - 22, 0xFFBEB4CE);
    }

    /**
     * Small "alive X/Y" badge at the top right of the area left of the sidebar, taken from the
     * match packet.
     */
    private void drawAliveBadge(GuiGraphics graphics, int screenWidth) {
        ClientboundMatchStatePacket match = ClientGameState.match;
        if (match == null) {
            return;
        }
        int available = Math.max(300, screenWidth - SIDEBAR_WIDTH - 24);
        // The badge's left edge is 124 pixels from the content area's right edge, never less than
        // 8.
        int x = Math.max(8, available - 124);
        int y = 8;
        drawPanel(graphics, x, y, 116, 26, 0xC9120D24, 0xFF8DEBFF);
        graphics.drawCenteredString(Minecraft.getInstance().font,
                Component.literal("VIVOS " + match.aliveCount() + "/" + match.playerCount()),
                x + 58, y + 9, 0xFFFFFFFF);
    }

    /**
     * One status line under the board with mode, level, gravity label, seconds to the next
     * speed-up and a mode objective.
     */
    private void drawSpeedStatus(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        Font font = Minecraft.getInstance().font;
        int x = BOARD_LEFT;
        int y = BOARD_TOP + CELL * 20 + 8;
        String mode = currentModeName();
        // The objective suffix is chosen by mode-name prefix; only Sprint and Ultra get one.
        String objective = mode.startsWith("Sprint") ? " · Objetivo 40L"
                : mode.startsWith("Ultra") ? " · Límite 2:00"
                : "";
        graphics.drawString(font, mode + " · Nivel " + board.level() + " · " + speedLabel(board)
                        + " · Próxima subida " + board.secondsUntilSpeedUp() + "s" + objective,
                x, y, 0xFF8DEBFF);
    }

    /**
     * Describes gravity: more than one row per step gives "3 filas/tick"; otherwise it shows the
     * tick interval, e.g. "1 fila/12t".
     */
    private String speedLabel(ClientboundBoardStatePacket board) {
        if (board.gravityRowsPerStep() > 1) {
            return board.gravityRowsPerStep() + " filas/tick";
        }
        return "1 fila/" + board.gravityIntervalTicks() + "t";
    }

    /**
     * Flash effects on the player's board: a fading outline after an action and a speed-up banner
     * over the board's middle.
     */
    private void drawBoardAnimation(GuiGraphics graphics, ClientboundBoardStatePacket board) {
        if (ClientGameState.actionFlashTicks > 0) {
            // Alpha rises with the remaining ticks and is capped: 10 ticks give 0x20 + 40 = 0x48,
            // and 26 or more give 0x88.
            int alpha = Math.min(0x88, 0x20 + ClientGameState.actionFlashTicks * 4);
            int color = (alpha << 24) | 0x00FF70D7;
            graphics.renderOutline(BOARD_LEFT - 4, BOARD_TOP - 4, CELL * 10 + 8, CELL * 20 + 8, color);
        }
        // The banner shows while the local flash timer runs or while the board packet reports a
        // level-up.
        if (ClientGameState.levelUpFlashTicks > 0 || board.levelUpLevel() > 0) {
            int centerX = BOARD_LEFT + CELL * 5;
            int y = 179;
            int w = 164;
            drawPanel(graphics, centerX - w / 2, y, w, 42, 0xE6120D24, 0xFFFFD166);
            graphics.drawCenteredString(Minecraft.getInstance().font,
                    Component.literal("¡VELOCIDAD AUMENTADA!"), centerX, y + 9, 0xFFFFD166);
            graphics.drawCenteredString(Minecraft.getInstance().font,
                    Component.literal("Nivel " + board.level() + " · " + speedLabel(board)),
                    centerX, y + 25, 0xFFFFFFFF);
        }
    }

    /**
     * Notice panels for an active chaos effect and an incoming attack, stacked from y = 48 in the
     * free space right of the next queue when it is wide enough.
     */
    private void drawChaosAndAttackNotices(GuiGraphics graphics, int width, int height) {
        int contentRight = Math.max(320, width - SIDEBAR_WIDTH - 24);
        // BOARD_LEFT + 180 + 94 = 346 is the right edge of the board and queue column; free space
        // starts 20 pixels later, at 366.
        int boardAndQueueRight = BOARD_LEFT + CELL * 10 + 94;
        int freeLeft = boardAndQueueRight + 20;
        int freeWidth = contentRight - freeLeft;
        int panelWidth = Math.min(350, Math.max(280, freeWidth - 20));
        // Panels are 280–350 wide. On an 854-wide screen: content right 634, free width 268 < 280,
        // so the panel centres across the content at x = 177. On 1280: free width 694, panel 350,
        // x = 366 + 172 = 538.
        int x = freeWidth >= panelWidth
                ? freeLeft + (freeWidth - panelWidth) / 2
                : Math.max(12, (contentRight - panelWidth) / 2);
        int y = 48;

        // Needs both a running timer and a positive effect id; ids 1–3 have their own texts and
        // any other id gets generic ones.
        if (ClientGameState.chaosEffectTicks > 0 && ClientGameState.chaosEffectId > 0) {
            int effect = ClientGameState.chaosEffectId;
            String title = switch (effect) {
                case 1 -> "CAOS · GRAVEDAD ACELERADA";
                case 2 -> "CAOS · SIN PIEZA FANTASMA";
                case 3 -> "CAOS · OLEADA DE BASURA";
                default -> "CAOS · EFECTO ACTIVADO";
            };
            String description = switch (effect) {
                case 1 -> "Las piezas caen al doble de velocidad durante 20 segundos.";
                case 2 -> "La guía de caída queda oculta durante 20 segundos.";
                case 3 -> "Recibes líneas de basura con un hueco aleatorio.";
                default -> "El tablero ha recibido un modificador temporal.";
            };
            // The border swaps colours every 5 ticks of the remaining effect time.
            int pulse = (ClientGameState.chaosEffectTicks / 5) % 2 == 0 ? 0xFFFF70D7 : 0xFFB775FF;
            drawPanel(graphics, x, y, panelWidth, 54, 0xEA120D24, pulse);
            Font font = Minecraft.getInstance().font;
            graphics.drawCenteredString(font, Component.literal(title), x + panelWidth / 2, y + 11, 0xFFFFA7E4);
            graphics.drawCenteredString(font, Component.literal(description), x + panelWidth / 2, y + 32, 0xFFFFFFFF);
            // Moves the attack notice below the chaos panel (54 tall plus an 8-pixel gap) so the
            // two never overlap.
            y += 62;
        }

        // The attack notice needs both remaining ticks and a non-blank attacker name.
        if (ClientGameState.attackNoticeTicks > 0 && !ClientGameState.attackerName.isBlank()) {
            drawPanel(graphics, x, y, panelWidth, 48, 0xEA210D18, 0xFFFF5A70);
            Font font = Minecraft.getInstance().font;
            graphics.drawCenteredString(font,
                    Component.literal(trim(ClientGameState.attackerName, 18) + " te ha atacado"),
                    x + panelWidth / 2, y + 10, 0xFFFFA7E4);
            graphics.drawCenteredString(font,
                    Component.literal("+" + ClientGameState.attackLines + " líneas de basura en camino"),
                    x + panelWidth / 2, y + 29, 0xFFFFFFFF);
        }
    }

    /**
     * Full-screen key reference: dims the whole screen, then draws a fixed 420×250 panel centred
     * on it with one row per binding.
     */
    private void drawControlsMenu(GuiGraphics graphics, int width, int height) {
        // The dim covers the sidebar too, unlike most layouts here, because this menu is modal.
        graphics.fill(0, 0, width, height, 0xA8000000);
        int panelWidth = 420;
        int panelHeight = 250;
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        drawPanel(graphics, x, y, panelWidth, panelHeight, 0xF0120D24, 0xFFFF70D7);
        Font font = Minecraft.getInstance().font;
        graphics.drawCenteredString(font, Component.literal("✦ CONTROLES DE TETRIS ✦"), x + panelWidth / 2, y + 15, 0xFFFFA7E4);

        String[] rows = {
                "A / Flecha izquierda  ·  Mover a la izquierda",
                "D / Flecha derecha    ·  Mover a la derecha",
                "S / Flecha abajo      ·  Caída suave",
                "Espacio               ·  Caída instantánea",
                "W / Flecha arriba     ·  Giro horario",
                "Z                     ·  Giro antihorario",
                "C                     ·  Guardar/intercambiar pieza",
                "R                     ·  Votar revancha al terminar",
                "K                     ·  Cerrar este menú"
        };
        int rowY = y + 48;
        for (String row : rows) {
            graphics.drawString(font, row, x + 28, rowY, 0xFFFFFFFF);
            rowY += 19;
        }
        graphics.drawCenteredString(font, Component.literal("Puedes reasignarlas en Opciones > Controles > Solsalio Tetris"),
                x + panelWidth / 2, y + panelHeight - 24, 0xFF8DEBFF);
    }

    /**
     * Linear search for the first summary with the given slot index, or null when the seat is
     * empty.
     */
    private ClientboundOpponentsStatePacket.OpponentSummary findBySlot(
            List<ClientboundOpponentsStatePacket.OpponentSummary> players,
            int slot
    ) {
        for (ClientboundOpponentsStatePacket.OpponentSummary player : players) {
            if (player.slotIndex() == slot) {
                return player;
            }
        }
        return null;
    }

    /**
     * Falls back to "Competitivo" when there is no sidebar packet or its mode name is null or
     * blank, so prefix checks on the result always have text to test.
     */
    private String currentModeName() {
        ClientboundArenaSidebarPacket sidebar = ClientGameState.arenaSidebar;
        return sidebar == null || sidebar.modeName() == null || sidebar.modeName().isBlank()
                ? "Competitivo"
                : sidebar.modeName();
    }

    /**
     * Maps the sidebar state id 0–3 to a label; any other id shows "Arcade".
     */
    private String stateText(ClientboundArenaSidebarPacket sidebar) {
        return switch (sidebar.stateId()) {
            case 0 -> "Esperando";
            case 1 -> "Cuenta atrás";
            case 2 -> "En partida";
            case 3 -> "Finalizada";
            default -> "Arcade";
        };
    }

    /**
     * Colour for the state label, using the same ids as stateText; unknown ids are white.
     */
    private int stateColor(ClientboundArenaSidebarPacket sidebar) {
        return switch (sidebar.stateId()) {
            case 0 -> 0xFF8DEBFF;
            case 1 -> 0xFFFFD166;
            case 2 -> 0xFF9EEDB8;
            case 3 -> 0xFFFF8DD8;
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * Fills first and outlines second so the border is drawn over the fill's edge pixels.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.renderOutline(x, y, width, height, border);
    }

    /**
     * Null becomes "Jugador". Longer strings keep max − 1 characters plus an ellipsis, so the
     * result stays max characters long: "Alexandria" with max 5 becomes "Alex…"; with max 1 it
     * still keeps one character.
     */
    private String trim(String value, int max) {
        if (value == null) {
            return "Jugador";
        }
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Minutes and zero-padded seconds: 125 gives "2:05", 59 gives "0:59".
     */
    private String formatTime(int seconds) {
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
