// Stand-in for Minecraft's Font (not the real game): measures text with a java.awt font of Minecraft's size.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Pixels from the top of a text line to its baseline. */
    static final int BASELINE = 7;
    /** A sans-serif face whose capitals are about 7 GUI pixels tall, as in Minecraft's font. */
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(9.5F);
    private final FontRenderContext context = new FontRenderContext(null, true, true);

    public int width(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        return (int) Math.ceil(awtFont.getStringBounds(text, context).getWidth());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word wider than that is cut by characters). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(sequence(line));
                }
                line = word;
                while (line.length() > 1 && width(line) > maxWidth) {
                    int cut = line.length() - 1;
                    while (cut > 1 && width(line.substring(0, cut)) > maxWidth) {
                        cut--;
                    }
                    lines.add(sequence(line.substring(0, cut)));
                    line = line.substring(cut);
                }
            }
            lines.add(sequence(line));
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String line) {
        return () -> line;
    }
}
