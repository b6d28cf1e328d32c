// Stand-in for Minecraft's Camera: only the members this mod calls; first person at the player's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot, yRot;

    public void setup(Entity entity) {
        position = entity.getEyePosition();
        xRot = entity.getXRot();
        yRot = entity.getYRot();
    }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vec3 getPosition() { return position; }

    /** The view rotation the game puts on the model-view stack for the level. */
    public Matrix4f viewRotation() {
        return new Matrix4f().rotationX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot + 180f));
    }
}
