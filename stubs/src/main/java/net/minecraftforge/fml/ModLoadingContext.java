// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.ModLoadingContext): what a mod's constructor registers into
// the container of the mod being loaded (configs, extension points).
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        if (activeContainer == null) throw new IllegalStateException("No mod is being loaded");
        return activeContainer;
    }

    /** Host/loader: the mod whose code runs now. */
    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        getActiveContainer().registerExtensionPoint(point, extension);
    }

    /** Registers the spec and loads (creating or correcting) its TOML file in FMLPaths.CONFIGDIR right away. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, getActiveContainer(), fileName);
        getActiveContainer().addConfig(config);
        config.load();
    }

    private ModLoadingContext() {
    }
}
