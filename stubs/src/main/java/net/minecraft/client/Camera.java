// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Camera): the render camera's world position and
// rotation. The rotation turns view-space vectors (the camera looks down -Z, +Y up) into world
// directions, matching Entity's view vector: yaw 0 looks toward +Z, positive pitch looks down.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf().rotationY((float) Math.PI);
    private float yRot;
    private float xRot;

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** rotation: view space to world */
    public Quaternionf m_253121_() {
        return rotation;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Host: places the camera. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Host: turns the camera to a yaw and pitch in degrees. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
    }
}
