// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.event.ClientEventHandler): SBW's client gun handling.
// handleClientShoot (hook target) is the local player's shot: it asks calculateFromStack for the held gun and
// spawns the flash; handleOtherToolUse (hook target) is another shooter's use of a tool-like gun (repair tool,
// taser), which spawns no projectile. zoom: whether the local player is aiming down sights (host-set).
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.client.lighting.MuzzleFlashHelper;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ClientEventHandler {
    public static boolean zoom;

    public void handleClientShoot() {
        LivingEntity player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof GunItem)) return;
        MuzzleFlashHelper.FlashParams params = MuzzleFlashHelper.calculateFromStack(stack);
        if (params != null) MuzzleFlashHelper.spawnFlashCone(player.m_20299_(1.0F), player.m_20252_(1.0F), params);
    }

    public static void handleOtherToolUse(LivingEntity shooter, ItemStack stack) {
        if (shooter == null || stack == null || !(stack.m_41720_() instanceof GunItem)) return;
        MuzzleFlashHelper.FlashParams params = MuzzleFlashHelper.calculateFromStack(stack);
        if (params != null) MuzzleFlashHelper.spawnFlashCone(shooter.m_20299_(1.0F), shooter.m_20252_(1.0F), params);
    }
}
