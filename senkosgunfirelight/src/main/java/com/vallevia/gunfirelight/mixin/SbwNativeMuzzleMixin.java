/*
 * Suppresses the target mod's own muzzle flash cone while SbwIntegration reports itself active,
 * and leaves the mod's behaviour unchanged otherwise.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.compat.SbwIntegration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper", remap = false)
abstract class SbwNativeMuzzleMixin {
    @Inject(method = "spawnFlashCone(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lcom/atsuishio/superbwarfare/client/lighting/MuzzleFlashHelper$FlashParams;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private static void vallevia$gpuMuzzle(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body, so no native cone is spawned at all for
        // that shot.
        if (SbwIntegration.active()) ci.cancel();
    }
}
