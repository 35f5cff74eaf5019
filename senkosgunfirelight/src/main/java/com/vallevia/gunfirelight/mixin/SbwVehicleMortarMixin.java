/*
 * Runs after each MortarEntity m_6075_ call completes and, while the integration is active, passes
 * the mortar to SbwVehicleLights.
 */
package com.vallevia.gunfirelight.mixin;

import com.atsuishio.superbwarfare.entity.vehicle.MortarEntity;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.MortarEntity", remap = false)
public abstract class SbwVehicleMortarMixin {
    @Inject(method = "m_6075_()V", at = @At("RETURN"), require = 1)
    private void vallevia$mortarTick(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // MortarEntity subtype, while at runtime this is the mortar itself.
        if (SbwIntegration.active()) SbwVehicleLights.onMortarTick((MortarEntity) (Object) this);
    }
}
