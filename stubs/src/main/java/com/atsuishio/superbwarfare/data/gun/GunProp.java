// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.data.gun.GunProp): a typed gun property with its
// default value.
package com.atsuishio.superbwarfare.data.gun;

public final class GunProp<T> {
    public static final GunProp<Integer> SHOOT_DELAY_TIME = new GunProp<>("ShootDelayTime", 0);
    public static final GunProp<ShootPos> SHOOT_POS = new GunProp<>("ShootPos", ShootPos.NONE);

    private final String name;
    private final T defaultValue;

    private GunProp(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String name() {
        return name;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
