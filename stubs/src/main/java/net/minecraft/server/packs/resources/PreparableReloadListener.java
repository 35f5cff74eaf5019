// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.PreparableReloadListener):
// something told when client resources reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host: runs this listener's reload against the given resources. */
    void reload(ResourceManager manager);
}
