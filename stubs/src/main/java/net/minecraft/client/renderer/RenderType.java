// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderType): a render state, only
// passed through by the mod.
package net.minecraft.client.renderer;

public class RenderType {
}
