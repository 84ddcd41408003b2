// Stand-in for Minecraft's LayeredDraw (not the real game): the HUD layer type.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public final class LayeredDraw {
    private LayeredDraw() {
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
