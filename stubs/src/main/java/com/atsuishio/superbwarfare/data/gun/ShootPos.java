// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.data.gun.ShootPos): a vehicle weapon's barrel points
// in the space of a named vehicle transform, and whether the firing barrel follows the ammo count.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public class ShootPos {
    public static final ShootPos NONE = new ShootPos(List.of(), "", false);

    private final List<Vec3> positions;
    private final String transform;
    private final boolean boundUpWithAmmoAmount;

    public ShootPos(List<Vec3> positions, String transform, boolean boundUpWithAmmoAmount) {
        this.positions = List.copyOf(positions);
        this.transform = transform;
        this.boundUpWithAmmoAmount = boundUpWithAmmoAmount;
    }

    public List<Vec3> getPositions() {
        return positions;
    }

    public String getTransform() {
        return transform;
    }

    public boolean getBoundUpWithAmmoAmount() {
        return boundUpWithAmmoAmount;
    }
}
