/*
 * Hooks the gun animation helper's shoot-flare routine so that each flare it draws also reports
 * its muzzle position to SbwGunLights. The hook runs at the head, before the flare is drawn, and
 * never cancels it.
 */
package com.vallevia.gunfirelight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.compat.SbwGunLights;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.animation.AnimationHelper", remap = false)
abstract class SbwGunFlareMixin {
    @Inject(method = "handleShootFlare(Ljava/lang/String;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/MultiBufferSource;IDDDD)V", at = @At("HEAD"), require = 1)
    private static void vallevia$flare(String flareType, PoseStack pose, ItemStack stack, GeoBone bone, MultiBufferSource buffer, int light, double x, double y, double z, double radius, CallbackInfo ci) {
        // Only the pose, stack, bone and x/y/z offsets are passed on; the flare type, buffer,
        // light and radius are ignored.
        SbwGunLights.explicitFlare(pose, stack, bone, x, y, z);
    }
}
