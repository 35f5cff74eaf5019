// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.renderer.CustomGunRenderer): GeckoLib renderer of
// SBW guns. defaultRender (hook target) renders each model bone through illuminatedRender (hook target; draws
// the bone at full brightness, nothing here).
package com.atsuishio.superbwarfare.client.renderer;

import com.atsuishio.superbwarfare.item.gun.GunGeoItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class CustomGunRenderer<T extends GunGeoItem> extends GeoItemRenderer<T> {
    public CustomGunRenderer(GeoModel<T> model) {
        super(model);
    }

    @Override
    public void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
                              VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        for (GeoBone bone : model.getBones()) {
            illuminatedRender(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight,
                    0, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    public void illuminatedRender(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }
}
