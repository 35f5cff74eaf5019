// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.loading.FMLPaths): well-known game folders; the host sets them.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR("."),
    CONFIGDIR("config");

    private volatile Path path;

    FMLPaths(String defaultPath) {
        this.path = Path.of(defaultPath);
    }

    public Path get() {
        return path;
    }

    /** Host: points this folder somewhere else (e.g. a test's temporary config folder). */
    public void set(Path path) {
        this.path = path;
    }
}
