// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoItemRenderer): renders a GeoAnimatable item;
// renderByItem keeps the stack and display context being rendered, then renders the model's bones.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtils;

public class GeoItemRenderer<T extends Item & GeoAnimatable> {
    protected final GeoModel<T> model;
    protected ItemStack currentItemStack;
    protected ItemDisplayContext renderPerspective;
    protected T animatable;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    /** Renders the stack in the given display context (the item renderer's entry point). */
    @SuppressWarnings("unchecked")
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        currentItemStack = stack;
        renderPerspective = context;
        animatable = (T) stack.m_41720_();
        float partialTick = Minecraft.m_91087_().m_91296_();
        poseStack.m_85836_();
        try {
            defaultRender(poseStack, animatable, bufferSource, null, null, 0.0F, partialTick, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Renders every bone of the model with its bone transform. */
    public void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, RenderType renderType,
                              VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
        for (GeoBone bone : model.getBones()) {
            poseStack.m_85836_();
            RenderUtils.prepMatrixForBone(poseStack, bone);
            poseStack.m_85849_();
        }
    }
}
