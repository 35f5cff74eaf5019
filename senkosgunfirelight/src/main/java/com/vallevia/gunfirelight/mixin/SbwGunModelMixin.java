/*
 * Brackets each gun model render with begin and end calls to SbwGunLights and reports every
 * illuminated bone drawn in between. The hook at the head of defaultRender passes the item stack
 * and render perspective. Each illuminatedRender call then captures its pose and bone, and the
 * hook at defaultRender's return closes the pass. SbwGunLights therefore sees calls in a fixed
 * order: beginModel, any number of captureBone calls, then endModel.
 */
package com.vallevia.gunfirelight.mixin;

import com.atsuishio.superbwarfare.item.gun.GunGeoItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vallevia.gunfirelight.compat.SbwGunLights;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.renderer.CustomGunRenderer", remap = false)
abstract class SbwGunModelMixin<T extends GunGeoItem & GeoAnimatable> extends GeoItemRenderer<T> {
    /**
     * Exists only to satisfy the superclass constructor, since the mixin class itself is merged
     * into its target rather than built.
     */
    protected SbwGunModelMixin(GeoModel<T> model) {
        super(model);
    }

    @Inject(method = "defaultRender(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/atsuishio/superbwarfare/item/gun/GunGeoItem;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/VertexConsumer;FFI)V", at = @At("HEAD"), require = 1)
    private void vallevia$begin(CallbackInfo ci) {
        SbwGunLights.beginModel(this.currentItemStack, this.renderPerspective);
    }

    /**
     * Fires only on a normal return, so an exception thrown inside defaultRender would skip
     * endModel and leave the model pass open.
     */
    @Inject(method = "defaultRender(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/atsuishio/superbwarfare/item/gun/GunGeoItem;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/VertexConsumer;FFI)V", at = @At("RETURN"), require = 1)
    private void vallevia$end(CallbackInfo ci) {
        SbwGunLights.endModel();
    }

    @Inject(method = "illuminatedRender(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/atsuishio/superbwarfare/item/gun/GunGeoItem;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;FIIFFFF)V", at = @At("HEAD"), require = 1)
    private void vallevia$bone(PoseStack pose, GunGeoItem item, GeoBone bone, RenderType type, MultiBufferSource buffer, VertexConsumer consumer, float partialTicks, int packedLight, int packedOverlay, float red, float green, float blue, float alpha, CallbackInfo ci) {
        SbwGunLights.captureBone(pose, bone);
    }
}
