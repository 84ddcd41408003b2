// Stand-in for Minecraft's Entity (not the real game): position, facing, tags and custom name; motion and display flags are dropped.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    public float fallDistance;

    /**
     * The type is dropped here; Minecraft keeps it for getType.
     */
    protected Entity(EntityType<?> type, Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * Any float is stored here; Minecraft ignores a non-finite rotation.
     */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    // Motion, sprinting and the display flags below are not kept by this stand-in.
    public void setDeltaMovement(Vec3 motion) {
    }

    public void setSprinting(boolean sprinting) {
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * No limit here; Minecraft refuses a tag (returns false) once the entity has 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public void setInvisible(boolean invisible) {
    }

    public void setNoGravity(boolean noGravity) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setSilent(boolean silent) {
    }

    /** Marks the entity removed; its level drops it on the next lookup. */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
