// Stand-in for TaCZ (com.tacz.guns.resource.pojo.data.gun.GunData): a gun's data; here its exclusive attachment
// data and built-in attachment ids, which the host fills.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class GunData {
    private final Map<ResourceLocation, AttachmentData> exclusiveAttachments = new LinkedHashMap<>();
    private final Map<AttachmentType, ResourceLocation> builtInAttachments = new EnumMap<>(AttachmentType.class);

    public Map<ResourceLocation, AttachmentData> getExclusiveAttachments() {
        return exclusiveAttachments;
    }

    public Map<AttachmentType, ResourceLocation> getBuiltInAttachments() {
        return builtInAttachments;
    }

    /** Host: attachment data that applies only on this gun. */
    public GunData putExclusiveAttachment(ResourceLocation attachmentId, AttachmentData data) {
        exclusiveAttachments.put(attachmentId, data);
        return this;
    }

    /** Host: an attachment the gun always has in the given slot. */
    public GunData putBuiltInAttachment(AttachmentType type, ResourceLocation attachmentId) {
        builtInAttachments.put(type, attachmentId);
        return this;
    }
}
