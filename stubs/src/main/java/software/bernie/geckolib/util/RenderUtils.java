// Stand-in for GeckoLib (software.bernie.geckolib.util.RenderUtils): pose maths that move a PoseStack into a
// bone's frame. Bone values are in Bedrock geometry units (1/16 block).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtils {
    private RenderUtils() {
    }

    /** Applies the bone's offset, then its rotation and scale about its pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        translateMatrixToBone(poseStack, bone);
        translateToPivotPoint(poseStack, bone);
        rotateMatrixAroundBone(poseStack, bone);
        scaleMatrixForBone(poseStack, bone);
        translateAwayFromPivotPoint(poseStack, bone);
    }

    public static void translateMatrixToBone(PoseStack poseStack, GeoBone bone) {
        // This stub moves by the bone's X offset as set, unlike GeckoLib, which negates the X
        // offset before translating; Y and Z are used as set in both.
        poseStack.m_85837_(bone.getPosX() / 16.0, bone.getPosY() / 16.0, bone.getPosZ() / 16.0);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.m_85837_(bone.getPivotX() / 16.0, bone.getPivotY() / 16.0, bone.getPivotZ() / 16.0);
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoBone bone) {
        poseStack.m_85837_(-bone.getPivotX() / 16.0, -bone.getPivotY() / 16.0, -bone.getPivotZ() / 16.0);
    }

    public static void rotateMatrixAroundBone(PoseStack poseStack, GeoBone bone) {
        if (bone.getRotX() != 0.0F || bone.getRotY() != 0.0F || bone.getRotZ() != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
    }

    public static void scaleMatrixForBone(PoseStack poseStack, GeoBone bone) {
        if (bone.getScaleX() != 1.0F || bone.getScaleY() != 1.0F || bone.getScaleZ() != 1.0F) {
            poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }
    }
}
