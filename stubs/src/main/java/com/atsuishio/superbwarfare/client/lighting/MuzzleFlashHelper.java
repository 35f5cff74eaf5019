// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper): SBW's own muzzle
// flash. calculateFromStack gives flash parameters for GunItems that have a flash (else null); spawnFlashCone
// (hook target) stands for spawning the flash (nothing is drawn here).
package com.atsuishio.superbwarfare.client.lighting;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MuzzleFlashHelper {
    private MuzzleFlashHelper() {
    }

    public static FlashParams calculateFromStack(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof GunItem gun) || !gun.hasMuzzleFlash()) return null;
        int barrel = GunData.from(stack).attachment.get(AttachmentType.BARREL);
        return new FlashParams(barrel == 2 ? 0.25F : barrel == 1 ? 0.5F : 1.0F);
    }

    public static void spawnFlashCone(Vec3 position, Vec3 direction, FlashParams params) {
    }

    public record FlashParams(float scale) {
    }
}
