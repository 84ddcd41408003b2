// Stand-in for Minecraft's Painting (not the real game): a tagged entity like any other.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends Entity {
    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }
}
