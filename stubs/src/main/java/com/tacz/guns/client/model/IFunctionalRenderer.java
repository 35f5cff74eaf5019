// Stand-in for TaCZ (com.tacz.guns.client.model.IFunctionalRenderer): a renderer attached to a model node,
// called with the pose already moved to that node.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.item.ItemDisplayContext;

public interface IFunctionalRenderer {
    void render(PoseStack poseStack, VertexConsumer vertexBuffer, ItemDisplayContext context, int light, int overlay);
}
