/*
 * Watches the cannon muzzle flare particle provider and, while the integration is active, reports
 * qualifying flare spawn positions to SbwVehicleLights. The particle itself is still created,
 * because the hook only observes and never cancels.
 */
package com.vallevia.gunfirelight.mixin;

import com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareOption;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareParticle$Provider", remap = false)
public abstract class SbwVehicleFlareParticleMixin {
    @Inject(
        method = "createParticle(Lcom/atsuishio/superbwarfare/client/particle/CannonMuzzleFlareOption;Lnet/minecraft/client/multiplayer/ClientLevel;DDDDDD)Lnet/minecraft/client/particle/Particle;",
        at = @At("HEAD"), require = 1
    )
    private void vallevia$nativeMuzzle(CannonMuzzleFlareOption option, ClientLevel level, double x, double y, double z, double vx, double vy, double vz, CallbackInfoReturnable<Particle> cir) {
        // Only flares whose option life equals 45 are passed on; any other life value is ignored,
        // and the velocity arguments are never used.
        if (SbwIntegration.active() && option.getLife() == 45) SbwVehicleLights.onNativeFlare(x, y, z);
    }
}
