/*
 * Hands SbwVehicleLights the vehicle, its model instance, the current pose and the partial tick
 * each time a vehicle is rendered while the integration is active.
 */
package com.vallevia.gunfirelight.mixin;

import com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance;
import com.atsuishio.superbwarfare.entity.vehicle.VehicleModelEntry;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.vallevia.gunfirelight.compat.SbwIntegration;
import com.vallevia.gunfirelight.compat.SbwVehicleLights;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.client.renderer.entity.GeoVehicleRenderer", remap = false)
abstract class SbwVehicleModelMixin {
    /**
     * Injects right after transformCustomModelPart returns, so the pose stack already holds that
     * call's transforms. CAPTURE_FAILHARD takes the locals cached and model in their declared
     * order, so if the target's local layout differs, loading fails rather than passing the wrong
     * values.
     */
    @Inject(
        method = "render(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
        at = @At(value = "INVOKE", target = "Lcom/atsuishio/superbwarfare/client/renderer/entity/GeoVehicleRenderer;transformCustomModelPart(Lcom/atsuishio/superbwarfare/entity/vehicle/base/VehicleEntity;Lcom/atsuishio/superbwarfare/client/model/entity/VehicleModelInstance;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", shift = At.Shift.AFTER),
        locals = LocalCapture.CAPTURE_FAILHARD,
        require = 1
    )
    private void vallevia$visualMuzzles(VehicleEntity vehicle, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffer, int packedLight, CallbackInfo ci, VehicleModelEntry cached, VehicleModelInstance model) {
        // render keeps using the same PoseStack after this hook, so its current matrix holds only
        // for the duration of this call.
        if (SbwIntegration.active()) SbwVehicleLights.captureModel(vehicle, model, pose, partialTicks);
    }
}
