// Stand-in for Minecraft's FormattedCharSequence (not the real game): one line of plain text from Font.split.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** The plain characters of the line (the real one visits styled characters instead). */
    String text();
}
