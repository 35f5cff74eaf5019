// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Minecraft): the client singleton with its
// level, player, renderer, options, frame time and a resource manager that reads
// assets/<namespace>/<path> files under a folder the host names.
package net.minecraft.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** options */
    public final Options f_91066_ = new Options();

    private volatile float frameTime;
    private volatile Path resourceRoot;
    private final ResourceManager resourceManager = location -> {
        Path root = resourceRoot;
        if (root == null) return Optional.empty();
        Path file = root.resolve("assets").resolve(location.m_135827_()).resolve(location.m_135815_());
        return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
    };

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getFrameTime: the partial tick of the frame being rendered */
    public float m_91296_() {
        return frameTime;
    }

    /** Host: sets the partial tick of the current frame. */
    public void setFrameTime(float frameTime) {
        this.frameTime = frameTime;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** Host: the folder whose assets/ subfolder the resource manager reads (null: nothing is found). */
    public void setResourceRoot(Path root) {
        this.resourceRoot = root;
    }
}
