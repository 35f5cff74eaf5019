// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.lighting.ProjectileLightHelper): the trail light
// SBW gives an entity, as the host sets it per entity (null when none).
package com.atsuishio.superbwarfare.client.lighting;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class ProjectileLightHelper {
    private static final Map<Entity, TrailLight> TRAILS = Collections.synchronizedMap(new WeakHashMap<>());

    private ProjectileLightHelper() {
    }

    public static TrailLight getTrailLight(Entity entity) {
        return entity == null ? null : TRAILS.get(entity);
    }

    /** Host: gives the entity a trail light (null removes it). */
    public static void setTrailLight(Entity entity, TrailLight light) {
        if (light == null) TRAILS.remove(entity);
        else TRAILS.put(entity, light);
    }

    public record TrailLight(float red, float green, float blue, float radius) {
    }
}
