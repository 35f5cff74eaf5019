// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Entity): position, previous position,
// motion, rotation, tick counter, removal, riding and synced data of a world object.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /** xo, yo, zo: the position at the start of the current tick */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** tickCount */
    public int f_19797_;

    private final Level level;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private float yRotO;
    private float xRotO;
    private float eyeHeight;
    private boolean removed;
    private Entity vehicle;

    public Entity(Level level) {
        this.level = level;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getX */
    public double m_20185_() { return x; }

    /** getY */
    public double m_20186_() { return y; }

    /** getZ */
    public double m_20189_() { return z; }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** setPos: moves without touching the previous position */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host: places the entity and its previous position and rotation, as a fresh spawn. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** Host: the eye height above the feet (0 by default, 1.62 for players). */
    public void setEyeHeight(float eyeHeight) {
        this.eyeHeight = eyeHeight;
    }

    /** getEyePosition(partialTick): the interpolated position raised by the eye height */
    public Vec3 m_20299_(float partialTick) {
        return new Vec3(lerp(partialTick, f_19854_, x), lerp(partialTick, f_19855_, y) + eyeHeight,
                lerp(partialTick, f_19856_, z));
    }

    /** getViewVector(partialTick): unit look direction; yaw 0 looks toward +Z, positive pitch looks down */
    public Vec3 m_20252_(float partialTick) {
        float pitch = partialTick == 1.0F ? xRot : (float) lerp(partialTick, xRotO, xRot);
        float yaw = partialTick == 1.0F ? yRot : (float) lerp(partialTick, yRotO, yRot);
        double pitchRad = Math.toRadians(pitch);
        double yawRad = Math.toRadians(-yaw);
        double horizontal = Math.cos(pitchRad);
        return new Vec3(Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** discard */
    public void m_146870_() {
        removed = true;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == this) return false;
        this.vehicle = vehicle;
        return true;
    }

    /** getEntityData */
    public SynchedEntityData m_20088_() {
        return entityData;
    }

    /** tick: baseTick, then a plain entity moves by its delta movement */
    public void m_8119_() {
        m_6075_();
        m_6034_(x + deltaMovement.f_82479_, y + deltaMovement.f_82480_, z + deltaMovement.f_82481_);
    }

    /** baseTick: remembers the previous position and rotation and counts the tick */
    public void m_6075_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        yRotO = yRot;
        xRotO = xRot;
        f_19797_++;
    }

    private static double lerp(float progress, double start, double end) {
        return start + (end - start) * progress;
    }
}
