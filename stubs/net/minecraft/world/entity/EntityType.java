// Stand-in for Minecraft's EntityType (not the real game): makes entities of one kind.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>(ArmorStand::new);
    /** Players are not made through their type: create gives null. */
    public static final EntityType<Player> PLAYER = new EntityType<>(null);

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }
}
