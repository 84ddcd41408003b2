// Stand-in for Blaze3D's window (not the real library): a fixed GUI-scaled size the host may change.
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth = 640;
    private int guiScaledHeight = 360;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Host only: the GUI size that layers and screens are laid out in. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
