// Stand-in for Minecraft's LocalPlayer (not the real game): the local client's player, who hears its sounds.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.sounds.SoundEvent;

public class LocalPlayer {
    /** Host only: the client's player for the given account. */
    public LocalPlayer(UUID uuid, String name) {
    }

    /** Prints {@code [sound] <id>} instead of playing it. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        System.out.println("[sound] " + sound.getLocation());
    }
}
