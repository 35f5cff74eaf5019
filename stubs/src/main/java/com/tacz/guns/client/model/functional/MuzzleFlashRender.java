// Stand-in for TaCZ (com.tacz.guns.client.model.functional.MuzzleFlashRender): the muzzle-flash node's renderer
// of a gun model; hook target render(...) (draws TaCZ's flash sprite; nothing here).
package com.tacz.guns.client.model.functional;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.IFunctionalRenderer;

import net.minecraft.world.item.ItemDisplayContext;

public class MuzzleFlashRender implements IFunctionalRenderer {
    public BedrockGunModel bedrockGunModel;

    public MuzzleFlashRender(BedrockGunModel bedrockGunModel) {
        this.bedrockGunModel = bedrockGunModel;
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext context, int light, int overlay) {
    }
}
