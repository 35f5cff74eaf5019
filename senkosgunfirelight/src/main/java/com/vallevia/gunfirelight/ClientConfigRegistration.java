package com.vallevia.gunfirelight;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/** Registers the config screen with Forge's mod list. Reached only on the client distribution. */
public final class ClientConfigRegistration {
    public static void register() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> GunfireConfigScreen.create(parent)));
    }

    private ClientConfigRegistration() {
    }
}
