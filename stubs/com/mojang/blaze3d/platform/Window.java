// Stand-in for Blaze3D's window (not the real library): a fixed GUI-scaled size (a 1920x1080 window at GUI scale 2).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int guiScaledWidth = 960;
    private final int guiScaledHeight = 540;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
