// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.entity.projectile.IBulletProperties): properties of a
// bullet; its tracer colour as {r, g, b} in 0..1 (or null).
package com.atsuishio.superbwarfare.entity.projectile;

public interface IBulletProperties {
    float[] getRGB();
}
