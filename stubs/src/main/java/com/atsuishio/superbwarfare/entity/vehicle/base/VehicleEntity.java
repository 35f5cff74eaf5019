// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity): a vehicle with
// seats, weapons (GunData by name), a laser and named transforms. getTransformFromString composes the vehicle's
// interpolated position and yaw with the named local transform: vehicle-local space to world space.
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.gun.GunData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;
import org.joml.Vector4d;

public class VehicleEntity extends Entity {
    private final List<Entity> seats = new ArrayList<>();
    private final Map<Integer, String> seatGuns = new HashMap<>();
    private final Map<String, GunData> gunData = new LinkedHashMap<>();
    private final Map<String, Matrix4d> transforms = new HashMap<>();
    private float laserScale;
    private float yawO = Float.NaN;

    public VehicleEntity(Level level) {
        super(level);
    }

    /** The seat the entity sits in, or -1. */
    public int getSeatIndex(Entity entity) {
        for (int i = 0; i < seats.size(); i++) {
            if (seats.get(i) != null && seats.get(i) == entity) return i;
        }
        return -1;
    }

    /** The weapon the seat controls, or null. */
    public String getGunName(int seat) {
        return seatGuns.get(seat);
    }

    public GunData getGunData(String name) {
        return gunData.get(name);
    }

    public Map<String, GunData> getGunDataMap() {
        return Collections.unmodifiableMap(gunData);
    }

    public float getLaserScale() {
        return laserScale;
    }

    /** Vehicle-local to world: translate to the interpolated position, turn by the yaw, then the named transform. */
    public Matrix4d getTransformFromString(String name, float partialTick) {
        double x = f_19854_ + (m_20185_() - f_19854_) * partialTick;
        double y = f_19855_ + (m_20186_() - f_19855_) * partialTick;
        double z = f_19856_ + (m_20189_() - f_19856_) * partialTick;
        float yaw = m_146908_();
        if (!Float.isNaN(yawO)) {
            float turn = yaw - yawO;
            turn -= 360.0F * (float) Math.floor((turn + 180.0F) / 360.0F);
            yaw = yawO + turn * partialTick;
        }
        Matrix4d transform = new Matrix4d().translation(x, y, z).rotateY(Math.toRadians(-yaw));
        Matrix4d named = name == null ? null : transforms.get(name);
        if (named != null) transform.mul(named);
        return transform;
    }

    public Vector4d transformPosition(Matrix4d transform, double x, double y, double z) {
        return transform.transform(new Vector4d(x, y, z, 1.0));
    }

    /** Host: seats an entity (also call startRiding on it when it should ride). */
    public void setSeat(int seat, Entity entity) {
        while (seats.size() <= seat) seats.add(null);
        seats.set(seat, entity);
    }

    /** Host: the weapon a seat controls. */
    public void setSeatGun(int seat, String gunName) {
        seatGuns.put(seat, gunName);
    }

    /** Host: adds a weapon. */
    public void putGunData(String name, GunData data) {
        gunData.put(name, data);
    }

    public void setLaserScale(float laserScale) {
        this.laserScale = laserScale;
    }

    /** Host: a named transform in vehicle-local space (e.g. a turret or barrel frame). */
    public void setTransform(String name, Matrix4d transform) {
        transforms.put(name, new Matrix4d(transform));
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        yawO = yRot;
    }

    @Override
    public void m_6075_() {
        yawO = m_146908_();
        super.m_6075_();
    }
}
