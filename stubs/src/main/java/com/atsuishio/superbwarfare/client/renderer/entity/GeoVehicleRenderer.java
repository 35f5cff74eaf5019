// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.renderer.entity.GeoVehicleRenderer): renders a
// vehicle's model. render(...) (hook target) takes the pose at the vehicle's camera-relative position, then
// transformCustomModelPart turns it by the vehicle's yaw into vehicle-local space.
package com.atsuishio.superbwarfare.client.renderer.entity;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.entity.vehicle.VehicleModelEntry;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Quaternionf;

public class GeoVehicleRenderer {
    private VehicleModelEntry modelEntry;

    public GeoVehicleRenderer(VehicleModelEntry modelEntry) {
        this.modelEntry = modelEntry;
    }

    public void render(VehicleEntity vehicle, float yaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        VehicleModelEntry cached = modelEntry;
        if (cached == null) return;
        VehicleModelInstance model = cached.getInstance();
        poseStack.m_85836_();
        try {
            transformCustomModelPart(vehicle, model, poseStack, yaw, partialTicks);
        } finally {
            poseStack.m_85849_();
        }
    }

    public void transformCustomModelPart(VehicleEntity vehicle, VehicleModelInstance model, PoseStack poseStack,
                                         float yaw, float partialTicks) {
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(-yaw)));
    }
}
