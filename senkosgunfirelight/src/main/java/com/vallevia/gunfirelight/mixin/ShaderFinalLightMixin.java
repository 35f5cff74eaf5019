/*
 * When the Iris rendering pipeline's finalizeLevelRendering returns, the GL texture id of its
 * no-hand depth target goes to SenkosGunfireLight.Client.finishShaderFrame. That texture is
 * reached through the pipeline's own renderTargets field, which is shadowed here.
 */
package com.vallevia.gunfirelight.mixin;

import com.vallevia.gunfirelight.SenkosGunfireLight;

import net.irisshaders.iris.targets.RenderTargets;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
abstract class ShaderFinalLightMixin {
    @Shadow @Final private RenderTargets renderTargets;

    @Inject(method = "finalizeLevelRendering()V", at = @At("RETURN"), remap = false, require = 1)
    private void vallevia$illuminateResolvedScene(CallbackInfo ci) {
        SenkosGunfireLight.Client.finishShaderFrame(renderTargets.getDepthTextureNoHand().getTextureId());
    }
}
