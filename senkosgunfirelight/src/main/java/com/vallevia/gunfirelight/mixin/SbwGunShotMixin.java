/*
 * Signals SbwGunLights each time the client shoot routine reaches the point where it computes
 * muzzle-flash parameters.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.compat.SbwGunLights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.event.ClientEventHandler", remap = false)
abstract class SbwGunShotMixin {
    /**
     * Injects just before each call to calculateFromStack inside handleClientShoot, so shots that
     * return earlier never reach localShot. With require = 1, loading fails if no such call is
     * found.
     */
    @Inject(method = "handleClientShoot()V", at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/client/lighting/MuzzleFlashHelper;calculateFromStack(Lnet/minecraft/world/item/ItemStack;)Lcom/atsuishio/superbwarfare/client/lighting/MuzzleFlashHelper$FlashParams;"), require = 1)
    private void vallevia$shot(CallbackInfo ci) {
        SbwGunLights.localShot();
    }
}
