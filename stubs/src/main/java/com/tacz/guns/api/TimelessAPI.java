// Stand-in for TaCZ (com.tacz.guns.api.TimelessAPI): looks up gun and attachment indexes and gun displays from
// what the host registered.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, CommonAttachmentIndex> ATTACHMENTS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, GunDisplayInstance> DISPLAYS = new ConcurrentHashMap<>();

    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return gunId == null ? Optional.empty() : Optional.ofNullable(GUNS.get(gunId));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation attachmentId) {
        return attachmentId == null ? Optional.empty() : Optional.ofNullable(ATTACHMENTS.get(attachmentId));
    }

    /** The display of the stack's gun id. */
    public static Optional<GunDisplayInstance> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) return Optional.empty();
        ResourceLocation gunId = gun.getGunId(stack);
        return gunId == null ? Optional.empty() : Optional.ofNullable(DISPLAYS.get(gunId));
    }

    /** Host: registers a gun's common index. */
    public static void registerCommonGunIndex(ResourceLocation gunId, CommonGunIndex index) {
        GUNS.put(gunId, index);
    }

    /** Host: registers an attachment's common index. */
    public static void registerCommonAttachmentIndex(ResourceLocation attachmentId, CommonAttachmentIndex index) {
        ATTACHMENTS.put(attachmentId, index);
    }

    /** Host: registers a gun's client display. */
    public static void registerGunDisplay(ResourceLocation gunId, GunDisplayInstance display) {
        DISPLAYS.put(gunId, display);
    }
}
