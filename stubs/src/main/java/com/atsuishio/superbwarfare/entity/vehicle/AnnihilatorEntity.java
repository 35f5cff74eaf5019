// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.vehicle.AnnihilatorEntity): the Annihilator
// laser cannon vehicle.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.level.Level;

public class AnnihilatorEntity extends VehicleEntity {
    public AnnihilatorEntity(Level level) {
        super(level);
    }
}
