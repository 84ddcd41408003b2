// Stand-in for Minecraft's KeyMapping (not the real game): a named key binding that counts clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.getKey(keyCode, -1);
        MAP.put(key, this);
    }

    /** A press of the key: the mapping bound to it gets one more click to consume. */
    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) {
            ++mapping.clickCount;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        --clickCount;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
