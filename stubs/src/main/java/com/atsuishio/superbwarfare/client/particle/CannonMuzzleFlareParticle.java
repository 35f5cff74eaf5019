// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.particle.CannonMuzzleFlareParticle): the flare a
// cannon shows at its muzzle for its life in ticks; Provider.createParticle (hook target) makes one.
package com.atsuishio.superbwarfare.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

public class CannonMuzzleFlareParticle extends Particle {
    protected CannonMuzzleFlareParticle(ClientLevel level, double x, double y, double z, int lifetime) {
        super(level, x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public static class Provider {
        public Particle createParticle(CannonMuzzleFlareOption option, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            return new CannonMuzzleFlareParticle(level, x, y, z, option.getLife());
        }
    }
}
