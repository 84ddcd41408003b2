/*
 * Declares the mod's twelve rebindable key mappings as static constants, each built by the key
 * helper under one shared category. The client input handler drains their clicks every tick, so a
 * binding only acts where that handler checks it.
 */
package com.solsalio.tetris.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * The mod's key mappings, registered by ClientSetup. Defaults follow the controls panel; players
 * can rebind them under the "Solsalio Tetris" category.
 */
public final class TetrisKeyBindings {
    /**
     * Translation key of the one category that groups all twelve mappings in the controls screen.
     */
    private static final String CATEGORY = "key.categories.arlighttetris";

    public static final KeyMapping MOVE_LEFT = key("move_left", InputConstants.KEY_A);
    public static final KeyMapping MOVE_RIGHT = key("move_right", InputConstants.KEY_D);
    public static final KeyMapping SOFT_DROP = key("soft_drop", InputConstants.KEY_S);
    public static final KeyMapping HARD_DROP = key("hard_drop", InputConstants.KEY_SPACE);
    public static final KeyMapping ROTATE_CW = key("rotate_cw", InputConstants.KEY_W);
    public static final KeyMapping ROTATE_CCW = key("rotate_ccw", InputConstants.KEY_Z);
    public static final KeyMapping HOLD = key("hold", InputConstants.KEY_C);
    public static final KeyMapping OPEN_CONTROLS = key("open_controls", InputConstants.KEY_K);
    public static final KeyMapping REMATCH = key("rematch", InputConstants.KEY_R);
    /**
     * The spectate defaults share the left and right arrows with the input handler's arrow board
     * moves; spectating and playing are checked separately, so one press acts only in the state
     * that applies.
     */
    public static final KeyMapping SPECTATE_PREVIOUS = key("spectate_previous", InputConstants.KEY_LEFT);
    public static final KeyMapping SPECTATE_NEXT = key("spectate_next", InputConstants.KEY_RIGHT);
    public static final KeyMapping SPECTATE_OVERVIEW = key("spectate_overview", InputConstants.KEY_G);

    private TetrisKeyBindings() {
    }

    /**
     * Prefixes the translation key, so "move_left" becomes "key.arlighttetris.move_left".
     */
    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping("key.arlighttetris." + name, keyCode, CATEGORY);
    }
}
