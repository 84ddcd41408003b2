// Stand-in for Minecraft's Component (not the real game): chat text.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
