// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.vehicle.MortarEntity): a mortar; FIRE_TIME is
// its synced fire animation timer (0 when idle), set by the host.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public class MortarEntity extends VehicleEntity {
    public static final EntityDataAccessor<Integer> FIRE_TIME = new EntityDataAccessor<>(4101);

    public MortarEntity(Level level) {
        super(level);
        m_20088_().define(FIRE_TIME, 0);
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
    }
}
