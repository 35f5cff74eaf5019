// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.item.gun.GunGeoItem): an SBW gun rendered by GeckoLib.
package com.atsuishio.superbwarfare.item.gun;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class GunGeoItem extends GunItem implements GeoAnimatable {
    public GunGeoItem(String gunId) {
        super(gunId);
    }
}
