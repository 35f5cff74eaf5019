// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.vehicle.VehicleModelEntry): the cached model of a
// vehicle type.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;

public class VehicleModelEntry {
    private final VehicleModelInstance instance;

    public VehicleModelEntry(VehicleModelInstance instance) {
        this.instance = instance;
    }

    public VehicleModelInstance getInstance() {
        return instance;
    }
}
