/*
 * Notifies SbwGunLights whenever the client lighting handler is told that a projectile was added,
 * passing the entity before the handler's own logic runs.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.compat.SbwGunLights;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.lighting.ClientLightingHandler", remap = false)
abstract class SbwGunProjectileMixin {
    @Inject(method = "handleProjectileAdded(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 1)
    private static void vallevia$remoteShot(Entity entity, CallbackInfo ci) {
        // Nothing is cancelled, so the handler's own code still runs afterwards.
        SbwGunLights.projectileAdded(entity);
    }
}
