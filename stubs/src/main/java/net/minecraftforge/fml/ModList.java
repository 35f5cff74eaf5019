// Stand-in for Forge 1.20.1 (net.minecraftforge.fml.ModList): the set of loaded mods; the host says which are present.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Host: marks a mod as present (e.g. "tacz", "superbwarfare"); answers its container. */
    public ModContainer addMod(String modId) {
        return mods.computeIfAbsent(modId, ModContainer::new);
    }

    private ModList() {
    }
}
