// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.TagKey): a named tag of T (here: of blocks).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
