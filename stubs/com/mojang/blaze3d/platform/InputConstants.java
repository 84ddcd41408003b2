// Stand-in for Blaze3D's InputConstants (not the real library): GLFW key codes and keys.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_1 = 49, KEY_2 = 50;
    public static final int KEY_A = 65, KEY_C = 67, KEY_D = 68, KEY_G = 71, KEY_K = 75, KEY_R = 82, KEY_S = 83,
            KEY_W = 87, KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RIGHT = 262, KEY_LEFT = 263,
            KEY_DOWN = 264, KEY_UP = 265;

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return new Key(keyCode);
    }

    public record Key(int value) {
    }
}
