// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManager): looks up resources by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager {
    /** getResource: empty when no such file exists */
    Optional<Resource> m_213713_(ResourceLocation location);
}
