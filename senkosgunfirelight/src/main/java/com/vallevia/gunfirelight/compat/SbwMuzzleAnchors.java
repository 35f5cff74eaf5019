package com.vallevia.gunfirelight.compat;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.resource.vehicle.VehicleResource;
import com.atsuishio.superbwarfare.tools.FormatTool;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Finds the {@code flare*} bone that marks a vehicle weapon's muzzle, read from the fire
 * animations in the vehicle's animation file. The file is loaded through Minecraft's resource
 * manager and the result is cached per file.
 */
public final class SbwMuzzleAnchors {
    /** Upper bound on cached animation files. */
    private static final int MAX_ANIMATIONS = 512;

    /**
     * Keyed by animation file; each value maps fire animation keys to their one flare bone. It is
     * a plain HashMap, so every call must come from the same thread.
     */
    private static final Map<ResourceLocation, Map<String, String>> CACHE = new HashMap<>();

    private SbwMuzzleAnchors() {
    }

    /**
     * Returns the single flare bone keyed by this weapon's fire animation, or {@code null} when the
     * vehicle has no animation file, the cache is full, or the animation names no single flare
     * bone.
     */
    public static String bone(VehicleEntity vehicle, String gun, int barrelIndex) {
        ResourceLocation animations = VehicleResource.compute(vehicle).getAnimation();
        if (animations == null) return null;

        Map<String, String> table = CACHE.get(animations);
        if (table == null) {
            // Once 512 files are cached, any file not already cached is neither loaded nor stored,
            // so its vehicles get null until clear() runs.
            if (CACHE.size() >= MAX_ANIMATIONS) return null;
            table = load(animations);
            // An empty map from a missing or unreadable file is cached too, so that file is not
            // read again on every call.
            CACHE.put(animations, table);
        }
        return table.get(animationKey(gun, barrelIndex));
    }

    private static Map<String, String> load(ResourceLocation file) {
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(file);
            if (resource.isEmpty()) return Map.of();
            try (BufferedReader reader = resource.get().m_215508_()) {
                // getAsJsonObject throws when the top level is not an object; the catch below
                // turns that into an empty table.
                return parse(JsonParser.parseReader(reader).getAsJsonObject());
            }
        } catch (IOException | RuntimeException exception) {
            // An unreadable or malformed file yields no bones.
            return Map.of();
        }
    }

    /**
     * The fire animation key: {@code animation.<snake_case name>.fire}, with {@code .<index>}
     * appended for every index but 0.
     */
    static String animationKey(String gun, int barrelIndex) {
        String base = "animation." + FormatTool.INSTANCE.camelToSnake(gun) + ".fire";
        // Example: index 0 gives animation.<name>.fire and index 2 gives animation.<name>.fire.2,
        // both of the form parse keeps.
        return barrelIndex == 0 ? base : base + "." + barrelIndex;
    }

    /**
     * Maps each {@code animation.*.fire[.n]} entry to its only bone whose name starts with
     * {@code flare}; entries with no such bone or with several are left out.
     */
    static Map<String, String> parse(JsonObject animations) {
        Map<String, String> table = new HashMap<>();
        if (!animations.has("animations") || !animations.get("animations").isJsonObject()) return table;

        for (Map.Entry<String, JsonElement> animation : animations.getAsJsonObject("animations").entrySet()) {
            // Only animation.X.fire or animation.X.fire.N keys are kept, which is the same form
            // animationKey builds.
            if (!animation.getKey().matches("animation\\..+\\.fire(?:\\.\\d+)?")) continue;
            if (!animation.getValue().isJsonObject()) continue;
            JsonElement bones = animation.getValue().getAsJsonObject().get("bones");
            if (bones == null || !bones.isJsonObject()) continue;

            String marker = null;
            boolean ambiguous = false;
            for (String group : bones.getAsJsonObject().keySet()) {
                // Only bones whose name starts with "flare" mark a muzzle.
                if (!group.startsWith("flare")) continue;
                // A second flare bone drops the whole entry, so no bone is picked by iteration
                // order.
                if (marker != null) {
                    ambiguous = true;
                    break;
                }
                marker = group;
            }
            if (marker != null && !ambiguous) table.put(animation.getKey(), marker);
        }
        return table;
    }

    /** Drops every cached animation file. */
    public static void clear() {
        CACHE.clear();
    }
}
