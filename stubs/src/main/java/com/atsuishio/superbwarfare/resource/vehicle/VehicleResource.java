// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.resource.vehicle.VehicleResource): a vehicle's client
// resource; here the location of its animation file, as the host sets it per vehicle (null when unset).
package com.atsuishio.superbwarfare.resource.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;

public class VehicleResource {
    private static final Map<VehicleEntity, ResourceLocation> ANIMATIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private final ResourceLocation animation;

    public VehicleResource(ResourceLocation animation) {
        this.animation = animation;
    }

    public static VehicleResource compute(VehicleEntity vehicle) {
        return new VehicleResource(ANIMATIONS.get(vehicle));
    }

    public ResourceLocation getAnimation() {
        return animation;
    }

    /** Host: the vehicle's animation file, e.g. superbwarfare:animations/tank.animation.json. */
    public static void setAnimation(VehicleEntity vehicle, ResourceLocation animation) {
        if (animation == null) ANIMATIONS.remove(vehicle);
        else ANIMATIONS.put(vehicle, animation);
    }
}
