// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper): SBW's own muzzle
// flash. calculateFromStack gives flash parameters for GunItems that have a flash (else null); spawnFlashCone
// (hook target) spawns the flash, counted here so the host can see it.
package com.atsuishio.superbwarfare.client.lighting;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.value.AttachmentType;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MuzzleFlashHelper {
    private static final AtomicInteger SPAWNED = new AtomicInteger();

    private MuzzleFlashHelper() {
    }

    public static FlashParams calculateFromStack(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof GunItem gun) || !gun.hasMuzzleFlash()) return null;
        int barrel = GunData.from(stack).attachment.get(AttachmentType.BARREL);
        return new FlashParams(barrel == 2 ? 0.25F : barrel == 1 ? 0.5F : 1.0F);
    }

    public static void spawnFlashCone(Vec3 position, Vec3 direction, FlashParams params) {
        SPAWNED.incrementAndGet();
    }

    /** Host: how many native flash cones were spawned. */
    public static int spawnedFlashCones() {
        return SPAWNED.get();
    }

    public record FlashParams(float scale) {
    }
}
