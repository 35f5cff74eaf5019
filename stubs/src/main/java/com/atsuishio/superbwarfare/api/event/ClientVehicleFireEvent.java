// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent): posted on the
// client when a vehicle weapon fires.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

public class ClientVehicleFireEvent extends Event {
    private final VehicleEntity vehicle;
    private final Entity shooter;
    private final String weaponName;
    private final int index;

    public ClientVehicleFireEvent(VehicleEntity vehicle, Entity shooter, String weaponName, int index) {
        this.vehicle = vehicle;
        this.shooter = shooter;
        this.weaponName = weaponName;
        this.index = index;
    }

    public VehicleEntity getVehicle() {
        return vehicle;
    }

    public Entity getShooter() {
        return shooter;
    }

    public String getWeaponName() {
        return weaponName;
    }

    /** The firing barrel. */
    public int getIndex() {
        return index;
    }
}
