// Stand-in for Minecraft's GuiGraphics (not the real game): draws fills, outlines and text onto a BufferedImage.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Graphics2D g;

    /** Host only: draws in GUI pixels onto an ARGB image that is {@code scale} image pixels per GUI pixel. */
    public GuiGraphics(BufferedImage image, int scale) {
        this.g = image.createGraphics();
        g.scale(scale, scale);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    /** Fills the rectangle between the two corners with an ARGB colour, blended over what is there. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** A one-pixel frame just inside the box. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }

    /** Draws text with its top at y (with the shadow one pixel down-right) and returns the x where it ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        // As in Minecraft, a colour with (almost) no alpha bits is drawn opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        g.setFont(font.awtFont);
        if (dropShadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | (color & 0xFF000000), true));
            g.drawString(text, x + 1, y + 1 + Font.BASELINE);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + Font.BASELINE);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }
}
