// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.MultiBufferSource): vertex buffers by
// render type, only passed through by the mod.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
