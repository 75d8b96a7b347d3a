// Stand-in for the game/Forge class net.minecraft.client.Camera: only the members this mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** First-person camera: it sits at the eyes of the camera entity and looks along its rotation. */
public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 m_90583_() { // getPosition
        Entity entity = minecraft.m_91288_();
        return entity == null ? new Vec3(0.0D, 0.0D, 0.0D) : entity.m_146892_();
    }

    public Quaternionf m_253121_() { // rotation
        Entity entity = minecraft.m_91288_();
        if (entity == null)
            return new Quaternionf();
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(entity.m_146908_()),
                -(float) Math.toRadians(entity.m_146909_()), 0.0F);
    }
}
