// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.loading.FMLEnvironment): the distribution this host is (client).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
