// Stand-in for TaCZ (com.tacz.guns.client.model.BedrockGunModel): a gun's Bedrock model. The host sets the node
// path to the muzzle-flash node; render(...) (hook target) remembers the gun stack and calls the muzzle-flash
// node's renderer with the pose moved along that path.
package com.tacz.guns.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.functional.MuzzleFlashRender;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BedrockGunModel {
    private final MuzzleFlashRender muzzleFlashRender = new MuzzleFlashRender(this);
    private List<BedrockPart> muzzleFlashPosPath;
    private ItemStack currentGunItem;

    /** Root-to-node parts leading to the muzzle-flash node, or null when the model has none. */
    public List<BedrockPart> getMuzzleFlashPosPath() {
        return muzzleFlashPosPath;
    }

    /** Host: sets the root-to-node path of the muzzle-flash node (null for none). */
    public BedrockGunModel setMuzzleFlashPosPath(List<BedrockPart> path) {
        this.muzzleFlashPosPath = path;
        return this;
    }

    public ItemStack getCurrentGunItem() {
        return currentGunItem;
    }

    /** Host: the gun stack this model shows. */
    public void setCurrentGunItem(ItemStack stack) {
        this.currentGunItem = stack;
    }

    public void render(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext context, RenderType renderType,
                       int light, int overlay) {
        currentGunItem = gunItem;
        if (muzzleFlashPosPath == null) return;
        poseStack.m_85836_();
        try {
            for (BedrockPart part : muzzleFlashPosPath) part.translateAndRotateAndScale(poseStack);
            muzzleFlashRender.render(poseStack, null, context, light, overlay);
        } finally {
            poseStack.m_85849_();
        }
    }
}
