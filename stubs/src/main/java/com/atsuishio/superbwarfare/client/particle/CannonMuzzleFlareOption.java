// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareOption): options of a
// cannon muzzle flare particle; its life in ticks.
package com.atsuishio.superbwarfare.client.particle;

public class CannonMuzzleFlareOption {
    private final int life;

    public CannonMuzzleFlareOption(int life) {
        this.life = life;
    }

    public int getLife() {
        return life;
    }
}
