// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.config.server.ProjectileConfig): SBW's projectile
// server config; here only whether projectiles destroy blocks (the host may set it).
package com.atsuishio.superbwarfare.config.server;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ProjectileConfig {
    public static final ForgeConfigSpec.BooleanValue PROJECTILE_DESTROY_BLOCKS;
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("projectile");
        PROJECTILE_DESTROY_BLOCKS = builder.define("projectile_destroy_blocks", true);
        builder.pop();
        SPEC = builder.build();
    }

    private ProjectileConfig() {
    }
}
