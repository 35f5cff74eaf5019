// Stand-in for TaCZ (com.tacz.guns.api.DefaultAssets): the ids that mark an empty attachment slot and a gun
// stack without a gun id.
package com.tacz.guns.api;

import net.minecraft.resources.ResourceLocation;

public final class DefaultAssets {
    public static final ResourceLocation EMPTY_ATTACHMENT_ID = new ResourceLocation("tacz", "empty");
    public static final ResourceLocation DEFAULT_GUN_ID = new ResourceLocation("tacz", "empty");

    private DefaultAssets() {
    }

    public static boolean isEmptyAttachmentId(ResourceLocation id) {
        return EMPTY_ATTACHMENT_ID.equals(id);
    }
}
