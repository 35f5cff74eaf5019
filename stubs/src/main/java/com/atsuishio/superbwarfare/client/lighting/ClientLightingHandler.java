// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.lighting.ClientLightingHandler): SBW's client
// lighting; hook target handleProjectileAdded (called for each projectile added to the client level; SBW's own
// projectile light, nothing here).
package com.atsuishio.superbwarfare.client.lighting;

import net.minecraft.world.entity.Entity;

public final class ClientLightingHandler {
    private ClientLightingHandler() {
    }

    public static void handleProjectileAdded(Entity entity) {
    }
}
