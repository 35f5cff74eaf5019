/*
 * Hooks the start of the gun model's render call so that, before each gun draw, HandLighting
 * receives the pose stack, the model instance and the display context.
 */
package com.vallevia.gunfirelight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.render.HandLighting;
import com.tacz.guns.client.model.BedrockGunModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With remap = false, the target method name and descriptor are matched exactly as written. With
 * require = 1, loading fails if the injection point is not found.
 */
@Mixin(value = BedrockGunModel.class, remap = false)
abstract class CaptureGunModelMixin {
    /**
     * At HEAD the pose is the one the gun model is drawn with; captureGun keeps first-person
     * contexts only.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V", at = @At("HEAD"), require = 1)
    private void vallevia$gun(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext context, RenderType renderType, int light, int overlay, CallbackInfo ci) {
        // The cast goes through Object because the mixin class does not extend BedrockGunModel in
        // source. At runtime, this is the model instance being rendered.
        HandLighting.captureGun(poseStack, (BedrockGunModel) (Object) this, context);
    }
}
