/*
 * Hooks the start of TACZ's muzzle-flash render so that, before the flash is drawn, its pose
 * stack, display context and gun model go to GunfireSources.captureMuzzleNode. The render itself
 * is not altered.
 */
package com.vallevia.gunfirelight.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.vallevia.gunfirelight.source.GunfireSources;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With remap off, the method and field names below must match the target class as written, with no
 * mapping applied.
 */
@Mixin(value = MuzzleFlashRender.class, remap = false)
abstract class CaptureThirdPersonMuzzleMixin {
    /**
     * Shadowed so the handler can pass this renderer's gun model along with the pose.
     */
    @Shadow @Final public BedrockGunModel bedrockGunModel;

    /**
     * The muzzle-flash node is drawn with the pose of the muzzle; captureMuzzleNode keeps
     * third-person hand contexts only.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/world/item/ItemDisplayContext;II)V", at = @At("HEAD"), require = 1)
    private void vallevia$muzzleNode(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext context, int light, int overlay, CallbackInfo ci) {
        // Runs at HEAD, before the flash draw, and never cancels the callback, so the original
        // render always follows.
        GunfireSources.captureMuzzleNode(poseStack, context, bedrockGunModel);
    }
}
