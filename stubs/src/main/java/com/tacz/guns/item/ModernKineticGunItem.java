// Stand-in for TaCZ (com.tacz.guns.item.ModernKineticGunItem): TaCZ's gun item. The gun id and installed
// attachment ids are kept in the stack's tag; built-in attachments come from the gun's registered index data, or
// from the stack's tag when the index gives none.
package com.tacz.guns.item;

import com.tacz.guns.api.DefaultAssets;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    private static final String GUN_ID = "GunId";
    private static final String ATTACHMENT = "Attachment";
    private static final String BUILT_IN = "BuiltInAttachment";

    @Override
    public ResourceLocation getGunId(ItemStack gun) {
        CompoundTag tag = gun.m_41783_();
        if (tag == null || !tag.m_128441_(GUN_ID)) return DefaultAssets.DEFAULT_GUN_ID;
        return new ResourceLocation(tag.m_128461_(GUN_ID));
    }

    @Override
    public void setGunId(ItemStack gun, ResourceLocation gunId) {
        gun.m_41784_().m_128359_(GUN_ID, gunId.toString());
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        return read(gun, ATTACHMENT + type.name());
    }

    @Override
    public void setAttachmentId(ItemStack gun, AttachmentType type, ResourceLocation attachmentId) {
        gun.m_41784_().m_128359_(ATTACHMENT + type.name(), attachmentId.toString());
    }

    @Override
    public ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type) {
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(getGunId(gun));
        if (index.isPresent()) {
            ResourceLocation builtIn = index.get().getGunData().getBuiltInAttachments().get(type);
            if (builtIn != null) return builtIn;
        }
        return read(gun, BUILT_IN + type.name());
    }

    /** Host: a built-in attachment kept in the stack's tag (used when the gun's index gives none). */
    public void setBuiltInAttachmentId(ItemStack gun, AttachmentType type, ResourceLocation attachmentId) {
        gun.m_41784_().m_128359_(BUILT_IN + type.name(), attachmentId.toString());
    }

    private static ResourceLocation read(ItemStack gun, String key) {
        CompoundTag tag = gun.m_41783_();
        if (tag == null || !tag.m_128441_(key)) return DefaultAssets.EMPTY_ATTACHMENT_ID;
        String id = tag.m_128461_(key);
        return id.isEmpty() ? DefaultAssets.EMPTY_ATTACHMENT_ID : new ResourceLocation(id);
    }
}
