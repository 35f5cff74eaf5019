// Stand-in for Forge 1.20.1 (net.minecraftforge.client.ConfigScreenHandler): the extension point a mod registers
// so the mod list can open its config screen.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }

    private ConfigScreenHandler() {
    }
}
