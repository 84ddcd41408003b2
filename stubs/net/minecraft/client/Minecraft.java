// Stand-in for Minecraft's client (not the real game): the local player, font, window and open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local client's player; null until the host sets it. */
    public LocalPlayer player;
    public final Font font = new Font();
    public Screen screen;
    private final Window window = new Window();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    /** Fires ScreenEvent.Opening first (a cancelled event keeps the current screen), then inits the new screen. */
    public void setScreen(Screen newScreen) {
        if (newScreen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen, newScreen);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                return;
            }
            newScreen = event.getNewScreen();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
