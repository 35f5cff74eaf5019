/*
 * Adds a hook at the end of VehicleEntity's m_6075_ that passes the vehicle to SbwVehicleLights on
 * each call while the integration is active.
 */
package com.vallevia.gunfirelight.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", remap = false)
public abstract class SbwVehicleTickMixin {
    @Inject(method = "m_6075_()V", at = @At("RETURN"), require = 1)
    private void vallevia$vehicleTick(CallbackInfo ci) {
        // Subclasses that override m_6075_ reach this hook only if they call the super method.
        if (SbwIntegration.active()) SbwVehicleLights.onVehicleTick((VehicleEntity) (Object) this);
    }
}
