// Stand-in for TaCZ (com.tacz.guns.client.renderer.item.GunItemRendererWrapper): the gun item renderer. Hook
// target cacheMuzzlePosition(...) stores the muzzle-flash node's position in the given pose's space.
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GunItemRendererWrapper {
    public static Vector3f muzzleRenderOffset = new Vector3f();

    public static void cacheMuzzlePosition(PoseStack poseStack, BedrockGunModel model) {
        List<BedrockPart> path = model.getMuzzleFlashPosPath();
        if (path == null) return;
        poseStack.m_85836_();
        try {
            for (BedrockPart part : path) part.translateAndRotateAndScale(poseStack);
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            muzzleRenderOffset = new Vector3f(pose.m30(), pose.m31(), pose.m32());
        } finally {
            poseStack.m_85849_();
        }
    }
}
