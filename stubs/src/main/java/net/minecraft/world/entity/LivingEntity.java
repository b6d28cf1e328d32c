// Stand-in for Minecraft's LivingEntity: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    public LivingEntity(Level level, String name, float eyeHeight) {
        super(level, name, eyeHeight);
    }

    /** Turns the body and head to the entity's yaw, keeping last tick's values for interpolation. */
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        yBodyRot = yHeadRot = getYRot();
    }
}
