// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.init.ModTags): SBW's block tags.
package com.atsuishio.superbwarfare.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class ModTags {
    private ModTags() {
    }

    public static final class Blocks {
        /** Blocks bullets pass through. */
        public static final TagKey<net.minecraft.world.level.block.Block> BULLET_IGNORE =
                new TagKey<>(new ResourceLocation("superbwarfare", "bullet_ignore"));
        /** Blocks bullets can break when block destruction is on. */
        public static final TagKey<net.minecraft.world.level.block.Block> BULLET_CAN_DESTROY =
                new TagKey<>(new ResourceLocation("superbwarfare", "bullet_can_destroy"));

        private Blocks() {
        }
    }
}
