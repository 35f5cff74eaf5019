// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.item.gun.GunItem): an SBW gun item with its gun id
// (e.g. "superbwarfare:taser") and whether SBW gives it a muzzle flash (host-set, on by default).
package com.atsuishio.superbwarfare.item.gun;

import net.minecraft.world.item.Item;

public class GunItem extends Item {
    private final String gunId;
    private boolean muzzleFlash = true;

    public GunItem(String gunId) {
        this.gunId = gunId;
    }

    public String getGunId() {
        return gunId;
    }

    public boolean hasMuzzleFlash() {
        return muzzleFlash;
    }

    /** Host: whether SBW draws a muzzle flash for this gun. */
    public GunItem setMuzzleFlash(boolean muzzleFlash) {
        this.muzzleFlash = muzzleFlash;
        return this;
    }
}
