/*
 * Each time GunItemRendererWrapper.cacheMuzzlePosition returns, the BedrockGunModel it was given
 * is handed to GunfireSources.captureFirstPerson. The PoseStack argument is not passed on.
 */
package com.vallevia.gunfirelight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class CaptureFirstPersonMuzzleMixin {
    /**
     * Injecting at RETURN means the wrapper's own muzzle caching has already run by the time the
     * model is passed on.
     */
    @Inject(method = "cacheMuzzlePosition(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/tacz/guns/client/model/BedrockGunModel;)V",
            at = @At("RETURN"), require = 1)
    private static void vallevia$capture(PoseStack stack, BedrockGunModel model, CallbackInfo ci) {
        GunfireSources.captureFirstPerson(model);
    }
}
