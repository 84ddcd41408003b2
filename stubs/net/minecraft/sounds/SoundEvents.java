// Stand-in for Minecraft's SoundEvents (not the real game): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ANVIL_LAND = event("block.anvil.land");
    public static final SoundEvent TOTEM_USE = event("item.totem.use");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    /**
     * Unregistered direct holders; in Minecraft these three are Holder.Reference entries of the
     * sound registry.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(event("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(event("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
