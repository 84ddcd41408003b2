/*
 * Plays vanilla sounds on the local player with fixed volume and pitch for match and board events.
 * Every call goes through play, which does nothing when the sound preference is off or no player
 * exists. The value() calls unwrap SoundEvents constants that are holders rather than plain
 * SoundEvent values.
 */
package com.solsalio.tetris.client;

import com.solsalio.tetris.network.ClientboundBoardStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class ClientSoundEffects {
    private ClientSoundEffects() {
    }

    private static void play(SoundEvent sound, float volume, float pitch) {
        if (!TetrisClientPreferences.sounds()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.playSound(sound, volume, pitch);
        }
    }

    /**
     * Plays at most one sound per event, with priority garbage applied, then perfect clear, then
     * clear type. A clear type of 4 or more gets the level-up sound, 1 to 3 gets the orb pickup,
     * and 0 or below stays silent.
     */
    public static void playBoardEvent(ClientboundBoardStatePacket packet) {
        if (packet.lastGarbageApplied() > 0) {
            play(SoundEvents.ANVIL_LAND, 0.45F, 1.35F);
            return;
        }
        if (packet.lastPerfectClear()) {
            play(SoundEvents.TOTEM_USE, 0.55F, 1.55F);
            return;
        }
        if (packet.lastClearType() >= 4) {
            play(SoundEvents.PLAYER_LEVELUP, 0.55F, 1.35F);
        } else if (packet.lastClearType() > 0) {
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45F, 1.15F);
        }
    }

    public static void playLevelUp() {
        play(SoundEvents.PLAYER_LEVELUP, 0.65F, 1.70F);
    }

    public static void playGarbageWarning() {
        play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.45F, 0.70F);
    }

    public static void playStart() {
        play(SoundEvents.NOTE_BLOCK_PLING.value(), 0.55F, 1.40F);
    }

    /**
     * A win plays the totem sound, louder and higher-pitched. A loss plays a quieter, low-pitched
     * bass note.
     */
    public static void playResult(boolean won) {
        play(won ? SoundEvents.TOTEM_USE : SoundEvents.NOTE_BLOCK_BASS.value(), won ? 0.65F : 0.50F, won ? 1.25F : 0.55F);
    }

    public static void playRematchVote() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 0.45F, 1.20F);
    }
}
