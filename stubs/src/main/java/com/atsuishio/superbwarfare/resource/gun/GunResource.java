// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.resource.gun.GunResource): a gun's client resource; here
// the flare (muzzle) position the host sets per gun item (null when unset).
package com.atsuishio.superbwarfare.resource.gun;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class GunResource {
    private static final Map<Item, Vec3> FLARES = Collections.synchronizedMap(new IdentityHashMap<>());

    public final Vec3 flarePosition;

    public GunResource(Vec3 flarePosition) {
        this.flarePosition = flarePosition;
    }

    public static GunResource compute(ItemStack stack) {
        return new GunResource(stack == null ? null : FLARES.get(stack.m_41720_()));
    }

    /** Host: the flare position of the gun's model, offset from the flare bone in pose units (blocks). */
    public static void setFlarePosition(Item gun, Vec3 flarePosition) {
        if (flarePosition == null) FLARES.remove(gun);
        else FLARES.put(gun, flarePosition);
    }
}
