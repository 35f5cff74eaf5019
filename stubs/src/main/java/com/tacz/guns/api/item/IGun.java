// Stand-in for TaCZ (com.tacz.guns.api.item.IGun): a gun item; gun id and attachment ids live in the stack.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        if (stack == null) return null;
        return stack.m_41720_() instanceof IGun gun ? gun : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    void setGunId(ItemStack gun, ResourceLocation gunId);

    /** The installed attachment, or DefaultAssets.EMPTY_ATTACHMENT_ID. */
    ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type);

    void setAttachmentId(ItemStack gun, AttachmentType type, ResourceLocation attachmentId);

    /** The gun's built-in attachment for the slot, or DefaultAssets.EMPTY_ATTACHMENT_ID. */
    ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type);
}
