// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.GameRenderer): owns the main camera
// and the first-person hand pass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** renderItemInHand: the first-person hand pass; draws nothing here (a hook target for the host). */
    public void m_109120_(PoseStack poseStack, Camera camera, float partialTick) {
    }
}
