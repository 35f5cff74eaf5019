package com.vallevia.gunfirelight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.render.HandLighting;
import com.tacz.guns.compat.oculus.OculusCompat;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GameRenderer.class, remap = false)
abstract class HandPassMixin {
    /**
     * Brackets the first-person hand pass: the base pose at its start, the native draw at its end.
     * With a shader pack the draw runs from the world pass and ShaderFinalLightMixin instead.
     */
    @Inject(method = "m_109120_(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;F)V", at = @At("HEAD"), remap = false, require = 1)
    private void vallevia$handBase(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        HandLighting.captureBase(poseStack, partialTick);
    }

    @Inject(method = "m_109120_(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;F)V", at = @At("RETURN"), remap = false, require = 1)
    private void vallevia$handLight(PoseStack poseStack, Camera camera, float partialTick, CallbackInfo ci) {
        if (!OculusCompat.isUsingRenderPack()) HandLighting.renderNative();
    }
}
