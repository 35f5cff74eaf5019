// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.lighting.VehicleLightingHandler): SBW's native
// vehicle muzzle flash; hook target onVehicleFire spawns a flash cone ahead of the vehicle.
package com.atsuishio.superbwarfare.client.lighting;

import com.atsuishio.superbwarfare.api.event.ClientVehicleFireEvent;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

public final class VehicleLightingHandler {
    private VehicleLightingHandler() {
    }

    public static void onVehicleFire(ClientVehicleFireEvent event) {
        VehicleEntity vehicle = event.getVehicle();
        if (vehicle == null) return;
        MuzzleFlashHelper.spawnFlashCone(vehicle.m_20182_(), vehicle.m_20252_(1.0F),
                new MuzzleFlashHelper.FlashParams(1.0F));
    }
}
