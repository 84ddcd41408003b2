/*
 * Draws a client-side arcade menu whose page is chosen by the `page` string: a main grid of cards,
 * a mode selector, a player profile card, a help page and local settings toggles. Each frame
 * `render` clears `hotspots`, lays out a content box, and has the page renderer draw widgets that
 * each register a rectangle with a click action. `mouseClicked` then runs the first registered
 * rectangle that contains the cursor, so clicks always act on the layout of the last frame drawn.
 * Actions either switch `page` locally, flip a `TetrisClientPreferences` toggle, or send a
 * `ServerboundArcadeMenuActionPacket` to the server. The profile page reads
 * `ClientGameState.arenaSidebar` and falls back to default text when it is null.
 */
package com.solsalio.tetris.client;

import com.solsalio.tetris.network.ClientboundArenaSidebarPacket;
import com.solsalio.tetris.network.ServerboundArcadeMenuActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TetrisArcadeScreen extends Screen {
    /**
     * ARGB colors, with the high byte as alpha; BG has a low alpha so the world behind stays
     * visible.
     */
    private static final int BG = 0x360A0712;
    private static final int PANEL = 0xE6181024;
    private static final int PANEL_HOVER = 0xF02A1838;
    private static final int PINK = 0xFFFF5FCA;
    private static final int CYAN = 0xFF65E7FF;
    private static final int PURPLE = 0xFFB775FF;
    private static final int GOLD = 0xFFFFD166;
    private static final int TEXT = 0xFFF7ECFF;
    private static final int MUTED = 0xFFB6A9C5;
    private static final int GREEN = 0xFF70F2A0;

    /**
     * Holds one of "principal", "modos", "perfil", "ayuda" or "ajustes". Lambdas registered as
     * hotspots reassign it, and the next frame renders the new page.
     */
    private String page;
    /**
     * Always a normalized mode id, so `modeCard` can compare it with `equals` to mark the selected
     * row.
     */
    private String selectedMode;
    /**
     * Rebuilt on every frame by the widget helpers and read by `mouseClicked`. The order it is
     * filled in decides which widget wins if rectangles overlap.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();

    /**
     * Both arguments go through the normalizers, so unknown or null values start on the main page
     * with "versus" selected.
     */
    public TetrisArcadeScreen(String page, String selectedMode) {
        super(Component.literal("SolsalioTetris"));
        this.page = normalizePage(page);
        this.selectedMode = normalizeMode(selectedMode);
    }

    @Override
    protected void init() {
        TetrisClientPreferences.load();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Stale rectangles from the previous layout or page are dropped, so only widgets drawn
        // this frame can be clicked.
        hotspots.clear();
        // The base render draws the menu background, so it goes first, under the whole menu.
        super.render(g, mouseX, mouseY, partialTick);
        renderBackdrop(g);

        // In an arena, 220 px on the right are left free, presumably for the sidebar. For example,
        // at width 854 in an arena, usableW is 634, contentW is min(690, 598) = 598 and x is
        // max(14, 18) = 18. At height 480, contentH is 430 and y is 25.
        int usableW = ClientGameState.isInArena() ? Math.max(360, width - 220) : width;
        int contentW = Math.min(690, Math.max(360, usableW - 36));
        int contentH = Math.min(430, Math.max(280, height - 44));
        int x = Math.max(14, (usableW - contentW) / 2);
        int y = Math.max(14, (height - contentH) / 2);

        panel(g, x, y, contentW, contentH, PINK);
        renderHeader(g, x, y, contentW);

        // Any value not listed here, including "principal", falls to the main page.
        switch (page) {
            case "modos" -> renderModes(g, x, y, contentW, contentH, mouseX, mouseY);
            case "perfil" -> renderProfile(g, x, y, contentW, contentH, mouseX, mouseY);
            case "ayuda" -> renderHelp(g, x, y, contentW, contentH, mouseX, mouseY);
            case "ajustes" -> renderSettings(g, x, y, contentW, contentH, mouseX, mouseY);
            default -> renderMain(g, x, y, contentW, contentH, mouseX, mouseY);
        }
    }

    /**
     * Draws a translucent fill and a row of paired squares that scroll left when animations are
     * on.
     */
    private void renderBackdrop(GuiGraphics g) {
        g.fill(0, 0, width, height, BG);
        int usableW = ClientGameState.isInArena() ? Math.max(360, width - 220) : width;
        int cell = 24;
        // The offset advances one pixel every 110 ms and wraps at the 24 px cell, so it ranges
        // from 0 to 23. With animations off it stays at 0 and the pattern is still.
        int drift = TetrisClientPreferences.animations()
                ? (int) ((System.currentTimeMillis() / 110L) % cell)
                : 0;
        // The step is 72 px. Each pair's height is chosen by its column index modulo 7, times 9
        // px. For example, xx = 84 gives column 3, so yy = 12 + 27 = 39.
        for (int xx = 12 - drift; xx < usableW; xx += cell * 3) {
            int yy = 12 + Math.floorMod(xx / cell, 7) * 9;
            g.fill(xx, yy, xx + 8, yy + 8, 0x334DDFF8);
            g.fill(xx + 8, yy + 8, xx + 16, yy + 16, 0x33FF5FCA);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void renderHeader(GuiGraphics g, int x, int y, int w) {
        g.fill(x + 2, y + 2, x + w - 2, y + 48, 0xFF100A1B);
        g.drawCenteredString(font, Component.literal("✦ ARLIGHTTETRIS · PANEL ARCADE ✦"), x + w / 2, y + 13, PINK);
        g.drawCenteredString(font, Component.literal(titleForPage() + "  ·  Esc para cerrar"), x + w / 2, y + 29, CYAN);
        g.fill(x + 18, y + 47, x + w - 18, y + 49, 0xAA65E7FF);
    }

    /**
     * Lays out a 3 × 2 grid of cards. With w = 598 and h = 430, cardW is (598 − 48 − 24) / 3 = 175
     * and cardH is max(78, 150) = 150, so the second row starts 162 px below the first.
     */
    private void renderMain(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int gap = 12;
        int cardW = (w - 48 - gap * 2) / 3;
        int cardH = Math.max(78, (h - 118 - gap) / 2);
        int top = y + 68;

        card(g, x + 18, top, cardW, cardH, mx, my, PINK, "▦", "JUGAR Y MODOS",
                "Elige una modalidad y entra a uno de los ocho puestos.", () -> page = "modos");
        card(g, x + 18 + cardW + gap, top, cardW, cardH, mx, my, CYAN, "◇", "MI TARJETA",
                "Récords, victorias y clasificación personal.", () -> page = "perfil");
        card(g, x + 18 + (cardW + gap) * 2, top, cardW, cardH, mx, my, PURPLE, "?", "GUÍA DE JUEGO",
                "Controles, reglas, combos y basura entrante.", () -> page = "ayuda");

        int second = top + cardH + gap;
        card(g, x + 18, second, cardW, cardH, mx, my, GOLD, "⚙", "CONFIGURACIÓN",
                "Sonidos, animaciones, efectos y consejos.", () -> page = "ajustes");
        card(g, x + 18 + cardW + gap, second, cardW, cardH, mx, my, CYAN, "✦", "MODO ACTUAL",
                displayMode(selectedMode) + " · listo para seleccionar una cabina.", () -> page = "modos");
        // This is the only main-page card that talks to the server; the others just change `page`.
        card(g, x + 18 + (cardW + gap) * 2, second, cardW, cardH, mx, my, PINK, "↩", "VOLVER A MINIJUEGOS",
                "Regresa al lobby general del servidor.", this::returnToLobby);

        if (TetrisClientPreferences.tips()) {
            footer(g, x, y, w, h, "Todo está en español · Interfaz visual sin cofres de Minecraft");
        }
    }

    /**
     * Each row is {id, title, description, icon}. The id is what `selectMode` sends, so it must
     * stay one of the ids accepted by `normalizeMode`.
     */
    private void renderModes(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        String[][] modes = {
                {"versus", "COMPETITIVO", "2–8 jugadores · gana el último tablero activo", "✦"},
                {"sprint", "SPRINT 40 LÍNEAS", "Completa 40 líneas en el menor tiempo posible", "⚡"},
                {"ultra", "ULTRA 2:00", "Consigue la mayor puntuación antes de que termine el tiempo", "◆"},
                {"marathon", "MARATÓN", "Sobrevive, sube niveles y domina la velocidad", "▲"},
                {"chaos", "CAOS", "Modificadores aleatorios y eventos inesperados", "☄"}
        };
        int top = y + 66;
        int gap = 10;
        // Five rows share the height left after the header and the nav bar. At h = 430 this gives
        // (430 − 142 − 40) / 5 = 49, with a minimum of 42.
        int cardH = Math.max(42, (h - 142 - gap * 4) / 5);
        for (int i = 0; i < modes.length; i++) {
            int yy = top + i * (cardH + gap);
            boolean selected = selectedMode.equals(modes[i][0]);
            // Accents follow row position, not mode id, so reordering `modes` recolors the rows.
            int accent = switch (i) {
                case 0 -> PINK;
                case 1 -> CYAN;
                case 2 -> GOLD;
                case 3 -> PURPLE;
                default -> 0xFFFF7788;
            };
            modeCard(g, x + 24, yy, w - 48, cardH, mx, my, accent, modes[i][0],
                    modes[i][1], modes[i][2], modes[i][3], selected);
        }

        navButton(g, x + 24, y + h - 50, 126, 28, mx, my, "← PANEL PRINCIPAL", PINK,
                () -> page = "principal");
        g.drawString(font, "Seleccionado: " + displayMode(selectedMode), x + 170, y + h - 41, GOLD);
    }

    private void renderProfile(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // A null snapshot means no sidebar data has arrived, so each field below shows a default
        // instead.
        ClientboundArenaSidebarPacket s = ClientGameState.arenaSidebar;
        // The left column takes roughly half the width, at least 220 px. At w = 598, leftW is 271
        // and the right panel gets 598 − 271 − 48 = 279 px.
        int leftW = Math.max(220, w / 2 - 28);
        int top = y + 68;
        panel(g, x + 18, top, leftW, h - 128, CYAN);
        g.drawCenteredString(font, Component.literal("✦ TU TARJETA DE JUGADOR ✦"), x + 18 + leftW / 2, top + 14, CYAN);
        String player = s == null || s.playerName().isBlank() ? "Jugador" : s.playerName();
        g.drawCenteredString(font, Component.literal(player), x + 18 + leftW / 2, top + 34, PINK);
        String rank = s == null ? "Bronce · 1000 CR" : s.rankName() + " · " + s.rating() + " CR";
        g.drawCenteredString(font, Component.literal(rank), x + 18 + leftW / 2, top + 50, GOLD);

        // `stat` returns the y of the next row, so the calls below stack at 20 px intervals in the
        // order written.
        int row = top + 72;
        row = stat(g, x + 34, row, "PARTIDAS", s == null ? "0" : Integer.toString(s.games()), TEXT);
        row = stat(g, x + 34, row, "VICTORIAS", s == null ? "0" : Integer.toString(s.wins()), GOLD);
        row = stat(g, x + 34, row, "TOP 3", s == null ? "0" : Integer.toString(s.topThree()), PINK);
        row = stat(g, x + 34, row, "RÉCORD DE PUNTOS", s == null ? "0" : formatNumber(s.bestScore()), PINK);
        row = stat(g, x + 34, row, "MEJORES LÍNEAS", s == null ? "0" : Integer.toString(s.bestLines()), CYAN);
        row = stat(g, x + 34, row, "MEJOR NIVEL", s == null ? "0" : Integer.toString(s.bestLevel()), PURPLE);
        row = stat(g, x + 34, row, "COMBO MÁXIMO", s == null ? "x0" : "x" + s.bestCombo(), GREEN);
        row = stat(g, x + 34, row, "MEJOR PPS", s == null ? "0.00" : formatDecimal100(s.bestPpsHundredths()), CYAN);
        row = stat(g, x + 34, row, "MEJOR APM", s == null ? "0.00" : formatDecimal100(s.bestApmHundredths()), GOLD);
        stat(g, x + 34, row, "MEJOR TIEMPO", s == null ? "00:00" : formatTime(s.bestTimeSeconds()), GREEN);

        int rx = x + 30 + leftW;
        int rw = w - leftW - 48;
        panel(g, rx, top, rw, h - 128, PINK);
        g.drawCenteredString(font, Component.literal("✦ CLASIFICACIÓN GLOBAL ✦"), rx + rw / 2, top + 14, PINK);
        int listY = top + 39;
        // Each `topList` returns the y just below its last line; 8 px is added between blocks.
        // Every call passes `time` as false, so values print as grouped numbers.
        listY = topList(g, rx + 14, listY, rw - 28, "TOP PUNTOS",
                s == null ? List.of() : s.topScores(), PINK, false);
        listY += 8;
        listY = topList(g, rx + 14, listY, rw - 28, "TOP LÍNEAS",
                s == null ? List.of() : s.topLines(), CYAN, false);
        listY += 8;
        topList(g, rx + 14, listY, rw - 28, "TOP VICTORIAS",
                s == null ? List.of() : s.topWins(), GOLD, false);

        navButton(g, x + 24, y + h - 50, 126, 28, mx, my, "← PANEL PRINCIPAL", PINK,
                () -> page = "principal");
    }

    private void renderHelp(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        int top = y + 68;
        int gap = 12;
        // Two equal columns with a 12 px gutter. At w = 598 each is (598 − 54) / 2 = 272 px.
        int columnW = (w - 54) / 2;
        infoPanel(g, x + 18, top, columnW, h - 132, CYAN, "CONTROLES", List.of(
                "A / ←  Mover a la izquierda",
                "D / →  Mover a la derecha",
                "S / ↓  Caída suave",
                "ESPACIO  Caída rápida",
                "Z / X  Girar pieza",
                "C  Guardar pieza",
                "K  Mostrar controles",
                "Espectador: ← / → / G"));
        infoPanel(g, x + 30 + columnW, top, columnW, h - 132, PINK, "CÓMO JUGAR", List.of(
                "1. Elige un modo desde el Selector.",
                "2. Pisa uno de sus ocho puestos.",
                "3. Espera la cuenta regresiva.",
                "4. Completa líneas y evita llegar arriba.",
                "5. Los ataques cancelan basura pendiente.",
                "6. Combos, T-Spins y Tetris envían más.",
                "7. Al perder pasarás al modo espectador."));
        navButton(g, x + 24, y + h - 50, 126, 28, mx, my, "← PANEL PRINCIPAL", PINK,
                () -> page = "principal");
        navButton(g, x + w - 166, y + h - 50, 142, 28, mx, my, "CONFIGURACIÓN →", CYAN,
                () -> page = "ajustes");
    }

    private void renderSettings(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // The box is capped at 600 px and centered. Rows are 52 px tall and start 64 px apart,
        // leaving 12 px between them.
        int boxW = Math.min(600, w - 60);
        int bx = x + (w - boxW) / 2;
        int top = y + 74;
        // Each toggle reads the current preference when drawn and flips it through a method
        // reference when clicked. The new state therefore shows on the next frame.
        toggle(g, bx, top, boxW, 52, mx, my, "SONIDOS DEL ARCADE",
                "Efectos de líneas, alertas, victoria y selección.", TetrisClientPreferences.sounds(), PINK,
                TetrisClientPreferences::toggleSounds);
        toggle(g, bx, top + 64, boxW, 52, mx, my, "ANIMACIONES SUAVES",
                "Transiciones y movimiento decorativo de la interfaz.", TetrisClientPreferences.animations(), CYAN,
                TetrisClientPreferences::toggleAnimations);
        toggle(g, bx, top + 128, boxW, 52, mx, my, "EFECTOS VISUALES",
                "Destellos de combo, nivel, basura y modo Caos.", TetrisClientPreferences.effects(), PURPLE,
                TetrisClientPreferences::toggleEffects);
        toggle(g, bx, top + 192, boxW, 52, mx, my, "CONSEJOS EN PANTALLA",
                "Textos breves de ayuda durante el lobby y la partida.", TetrisClientPreferences.tips(), GOLD,
                TetrisClientPreferences::toggleTips);
        navButton(g, x + 24, y + h - 50, 126, 28, mx, my, "← PANEL PRINCIPAL", PINK,
                () -> page = "principal");
    }

    /**
     * A hovered card gets a brighter fill and a white outline. The whole card rectangle becomes
     * clickable.
     */
    private void card(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
                      int accent, String icon, String title, String description, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hover ? PANEL_HOVER : PANEL);
        g.fill(x, y, x + 4, y + h, accent);
        g.renderOutline(x, y, w, h, hover ? 0xFFFFFFFF : accent);
        g.drawCenteredString(font, Component.literal(icon), x + w / 2, y + 13, accent);
        g.drawCenteredString(font, Component.literal(title), x + w / 2, y + 33, TEXT);
        // Descriptions wrap to the card width minus padding; lines beyond two are not drawn.
        drawWrappedCentered(g, description, x + 12, y + 51, w - 24, MUTED, 2);
        hotspots.add(new Hotspot(x, y, w, h, action));
    }

    /**
     * The selected row gets a gold outline, title and state label. Hover only changes the fill.
     */
    private void modeCard(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
                          int accent, String id, String title, String description, String icon, boolean selected) {
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hover ? PANEL_HOVER : PANEL);
        g.fill(x, y, x + 6, y + h, accent);
        g.renderOutline(x, y, w, h, selected ? GOLD : accent);
        g.drawCenteredString(font, Component.literal(icon), x + 28, y + h / 2 - 4, accent);
        g.drawString(font, title, x + 55, y + 11, selected ? GOLD : TEXT);
        g.drawString(font, description, x + 55, y + 27, MUTED);
        String state = selected ? "SELECCIONADO" : "SELECCIONAR";
        int sw = font.width(state);
        // The label is right-aligned by measuring its rendered width, so both state strings end 16
        // px from the right edge.
        g.drawString(font, state, x + w - sw - 16, y + h / 2 - 4, selected ? GOLD : CYAN);
        // The id is captured per row, so clicking a row selects that row's mode and not the last
        // one drawn.
        hotspots.add(new Hotspot(x, y, w, h, () -> selectMode(id)));
    }

    private void toggle(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
                        String title, String description, boolean enabled, int accent, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hover ? PANEL_HOVER : PANEL);
        g.renderOutline(x, y, w, h, accent);
        g.drawString(font, title, x + 15, y + 11, TEXT);
        g.drawString(font, description, x + 15, y + 29, MUTED);
        String state = enabled ? "ACTIVADO" : "DESACTIVADO";
        int color = enabled ? GREEN : 0xFFFF7788;
        int sw = font.width(state);
        // The background pill sizes itself from the label width, so "DESACTIVADO" gets a wider
        // pill than "ACTIVADO".
        g.fill(x + w - sw - 30, y + 14, x + w - 10, y + h - 14, enabled ? 0x5530C878 : 0x55773344);
        g.drawString(font, state, x + w - sw - 20, y + h / 2 - 4, color);
        hotspots.add(new Hotspot(x, y, w, h, action));
    }

    private void navButton(GuiGraphics g, int x, int y, int w, int h, int mx, int my,
                           String label, int accent, Runnable action) {
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hover ? PANEL_HOVER : PANEL);
        g.renderOutline(x, y, w, h, accent);
        g.drawCenteredString(font, Component.literal(label), x + w / 2, y + 10,
                hover ? 0xFFFFFFFF : accent);
        hotspots.add(new Hotspot(x, y, w, h, action));
    }

    private void infoPanel(GuiGraphics g, int x, int y, int w, int h, int accent,
                           String title, List<String> lines) {
        panel(g, x, y, w, h, accent);
        g.drawCenteredString(font, Component.literal("✦ " + title + " ✦"), x + w / 2, y + 14, accent);
        int row = y + 42;
        for (String line : lines) {
            g.drawString(font, line, x + 16, row, TEXT);
            row += 22;
        }
    }

    /**
     * Draws a label and its value in a fixed column 165 px to the right, and returns y + 20 for
     * chaining.
     */
    private int stat(GuiGraphics g, int x, int y, String label, String value, int color) {
        g.drawString(font, label, x, y, MUTED);
        g.drawString(font, value, x + 165, y, color);
        return y + 20;
    }

    /**
     * Shows at most three entries, with the leader's value in gold. An empty list prints a
     * placeholder and returns 18 px below it, so the next block still stacks correctly.
     */
    private int topList(GuiGraphics g, int x, int y, int w, String title,
                        List<ClientboundArenaSidebarPacket.TopEntry> entries, int color, boolean time) {
        g.drawString(font, title, x, y, color);
        int yy = y + 17;
        if (entries.isEmpty()) {
            g.drawString(font, "Sin registros todavía", x + 8, yy, MUTED);
            return yy + 18;
        }
        for (int i = 0; i < Math.min(3, entries.size()); i++) {
            ClientboundArenaSidebarPacket.TopEntry e = entries.get(i);
            String left = (i + 1) + ". " + trim(e.name(), 16);
            String right = time ? formatTime(e.value()) : formatNumber(e.value());
            g.drawString(font, left, x + 8, yy, TEXT);
            // Values are right-aligned to the block's right edge using their measured width.
            g.drawString(font, right, x + w - font.width(right), yy, i == 0 ? GOLD : color);
            yy += 16;
        }
        return yy;
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.fill(x, y, x + w, y + h, PANEL);
        g.renderOutline(x, y, w, h, accent);
        // The inner outline is drawn only when visual effects are enabled.
        if (TetrisClientPreferences.effects()) {
            g.renderOutline(x + 3, y + 3, w - 6, h - 6, 0x5565E7FF);
        }
    }

    private void footer(GuiGraphics g, int x, int y, int w, int h, String text) {
        g.drawCenteredString(font, Component.literal(text), x + w / 2, y + h - 28, MUTED);
    }

    /**
     * `font.split` breaks the text to fit `w`. Each kept line is centered on its own width, with a
     * 13 px line spacing.
     */
    private void drawWrappedCentered(GuiGraphics g, String text, int x, int y, int w, int color, int maxLines) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), w);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            int lineW = font.width(lines.get(i));
            g.drawString(font, lines.get(i), x + (w - lineW) / 2, y + i * 13, color);
        }
    }

    private void selectMode(String id) {
        // The id is normalized before it is stored and sent, so an unknown id selects and sends
        // "versus".
        selectedMode = normalizeMode(id);
        PacketDistributor.sendToServer(new ServerboundArcadeMenuActionPacket("seleccionar_modo", selectedMode));
    }

    private void returnToLobby() {
        // The packet is sent before the screen closes; an empty second argument is passed for this
        // action.
        PacketDistributor.sendToServer(new ServerboundArcadeMenuActionPacket("volver_lobby", ""));
        onClose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) triggers hotspots. Other buttons, and clicks that miss every
        // rectangle, go to the base handler.
        if (button == 0) {
            // The loop runs over a copy, so an action that causes the list to change cannot
            // disturb the iteration. Only the first match runs, and the click sound plays after
            // the action.
            for (Hotspot hotspot : List.copyOf(hotspots)) {
                if (hotspot.contains(mouseX, mouseY)) {
                    hotspot.action().run();
                    ClientSoundEffects.playRematchVote();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape on a sub-page goes back to the main page instead of closing
        if (keyCode == 256 && !"principal".equals(page)) {
            page = "principal";
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Clearing the current screen returns the player to the game view.
        Minecraft.getInstance().setScreen(null);
    }

    private String titleForPage() {
        return switch (page) {
            case "modos" -> "SELECCIÓN DE MODOS";
            case "perfil" -> "TARJETA DE JUGADOR";
            case "ayuda" -> "GUÍA DE JUEGO";
            case "ajustes" -> "CONFIGURACIÓN LOCAL";
            default -> "PANEL PRINCIPAL";
        };
    }

    /**
     * Matching ignores case and the stored value is lower-cased, so "MODOS" becomes "modos". Null
     * and any other text give "principal".
     */
    private static String normalizePage(String value) {
        if (value == null) return "principal";
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "modos", "perfil", "ayuda", "ajustes" -> value.toLowerCase(Locale.ROOT);
            default -> "principal";
        };
    }

    /**
     * Same rule as `normalizePage`, with "versus" as the fallback. Both `selectedMode` and
     * `displayMode` rely on it.
     */
    private static String normalizeMode(String value) {
        if (value == null) return "versus";
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "versus", "sprint", "ultra", "marathon", "chaos" -> value.toLowerCase(Locale.ROOT);
            default -> "versus";
        };
    }

    private static String displayMode(String id) {
        return switch (normalizeMode(id)) {
            case "sprint" -> "Sprint 40 líneas";
            case "ultra" -> "Ultra 2:00";
            case "marathon" -> "Maratón";
            case "chaos" -> "Caos";
            default -> "Competitivo";
        };
    }

    /**
     * The rectangle is half-open: the right and bottom edges are outside. For example, with x = 10
     * and w = 5, mouse x 14.9 hits but 15 does not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String formatDecimal100(int value) {
        // Turns hundredths into a two-decimal string, such as 1234 → "12.34" and 7 → "0.07".
        return String.format(Locale.ROOT, "%d.%02d", value / 100, Math.abs(value % 100));
    }

    private static String formatNumber(int value) {
        // Negative values show as 0. Locale.ROOT groups with commas, so 1234567 prints as
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", Math.max(0, value));
    }

    private static String formatTime(int seconds) {
        // Negative values show as 00:00. Minutes are not wrapped into hours, so 125 gives "02:05"
        // and 3600 gives "60:00".
        return String.format(Locale.ROOT, "%02d:%02d", Math.max(0, seconds) / 60, Math.max(0, seconds) % 60);
    }

    private static String trim(String value, int max) {
        // Names longer than `max` keep `max − 1` characters plus an ellipsis, so a 20-character
        // name becomes 16 characters. A null name shows as "Jugador".
        return value == null ? "Jugador" : value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

    /**
     * One clickable rectangle per drawn widget. It reuses `inside`, so hit testing matches the
     * hover highlighting exactly.
     */
    private record Hotspot(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return TetrisArcadeScreen.inside(mx, my, x, y, w, h); }
    }
}
