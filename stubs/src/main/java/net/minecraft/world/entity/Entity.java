// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private final Component name;
    private final UUID uuid = UUID.randomUUID();
    private final float eyeHeight;
    private double x, y, z;
    private float yRot, xRot;

    public Entity(Level level, String name, float eyeHeight) {
        this.level = level;
        this.name = Component.literal(name);
        this.eyeHeight = eyeHeight;
    }

    public Level level() { return level; }
    public Component getName() { return name; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * A fixed height, unlike the game, where eye height follows the entity's pose, such as
     * crouching.
     */
    public float getEyeHeight() { return eyeHeight; }
    public double getEyeY() { return y + eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /** Degrees; 0 faces +z (south), 90 faces -x. */
    public float getYRot() { return yRot; }
    /** Degrees; positive looks down. */
    public float getXRot() { return xRot; }
    /** The stand-in level's underwater switch fills the whole room. */
    public boolean isUnderWater() { return level.underwater; }

    /**
     * Only stores the coordinates; the game also moves the entity's bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }
}
