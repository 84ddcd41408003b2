// Stand-in for Minecraft's PauseScreen (not the real game): the game menu Escape opens in the world.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
    }
}
