/*
 * Injects at the head and at the tail of EntityKineticBullet's m_8119_ method and passes the
 * bullet to GunfireSources.onBulletTick, with false before the body runs and true after it.
 * Nothing is sampled unless m_9236_().m_5776_() is true and both the global and bullet toggles in
 * GunfireConfig are on.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.tacz.guns.entity.EntityKineticBullet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityKineticBullet.class, remap = false)
abstract class BulletLightTickMixin {
    /**
     * With require = 1, Mixin fails to apply this class if the injection point cannot be found,
     * instead of skipping it.
     */
    @Inject(method = "m_8119_()V", at = @At("HEAD"), remap = false, require = 1)
    private void vallevia$lightStart(CallbackInfo ci) { vallevia$sample(false); }

    @Inject(method = "m_8119_()V", at = @At("TAIL"), remap = false, require = 1)
    private void vallevia$lightEnd(CallbackInfo ci) { vallevia$sample(true); }

    private void vallevia$sample(boolean tail) {
        EntityKineticBullet self = (EntityKineticBullet) (Object) this;
        if (!self.m_9236_().m_5776_()) return;
        if (!GunfireConfig.ENABLED.get() || !GunfireConfig.BULLET_ENABLED.get()) return;
        GunfireSources.onBulletTick(self, tail);
    }
}
