// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Screen): a GUI screen with a title.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    public Screen(Component title) {
    }
}
