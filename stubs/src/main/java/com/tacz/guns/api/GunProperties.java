// Stand-in for TaCZ (com.tacz.guns.api.GunProperties): keys of a shooter's cached attachment properties.
package com.tacz.guns.api;

public final class GunProperties {
    /** Cached as it.unimi.dsi.fastutil.Pair of (sound range Integer, silenced Boolean). */
    public static final String SILENCE = "silence";

    private GunProperties() {
    }
}
