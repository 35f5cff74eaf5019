// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.animation.AnimationHelper): gun animation helpers;
// hook target handleShootFlare (draws the shot flare at a bone, nothing here).
package com.atsuishio.superbwarfare.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;

public final class AnimationHelper {
    private AnimationHelper() {
    }

    public static void handleShootFlare(String flareType, PoseStack poseStack, ItemStack stack, GeoBone bone,
                                        MultiBufferSource bufferSource, int packedLight, double x, double y, double z,
                                        double radius) {
    }
}
