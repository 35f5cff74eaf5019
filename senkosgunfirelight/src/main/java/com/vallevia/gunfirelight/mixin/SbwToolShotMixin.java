/*
 * Hooks a Superb Warfare client event handler and reports each other-shooter tool use to
 * SbwGunLights.toolShot as a shot.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.compat.SbwGunLights;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.event.ClientEventHandler", remap = false)
abstract class SbwToolShotMixin {
    /**
     * Another shooter's use of a tool-like gun spawns no projectile, so this is its only shot
     * signal.
     */
    @Inject(method = "handleOtherToolUse(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), require = 1)
    private static void vallevia$toolShot(LivingEntity shooter, ItemStack stack, CallbackInfo ci) {
        // Runs at HEAD, before the handler body, with the shooter and stack passed through
        // unchanged.
        SbwGunLights.toolShot(shooter, stack);
    }
}
