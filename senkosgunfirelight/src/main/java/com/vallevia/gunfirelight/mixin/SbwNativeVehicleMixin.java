/*
 * Cancels the target mod's vehicle-fire lighting handler while SbwIntegration is active, so that
 * handler does nothing for vehicle fire events.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.compat.SbwIntegration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.lighting.VehicleLightingHandler", remap = false)
abstract class SbwNativeVehicleMixin {
    @Inject(method = "onVehicleFire(Lcom/atsuishio/superbwarfare/api/event/ClientVehicleFireEvent;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void vallevia$gpuVehicleMuzzle(CallbackInfo ci) {
        // When inactive, the callback returns without effect and the native handler runs as usual.
        if (SbwIntegration.active()) ci.cancel();
    }
}
