// Stand-in for TaCZ (com.tacz.guns.client.model.bedrock.BedrockPart): one node of a Bedrock model with the
// offset (Bedrock geometry units, 1/16 block), rotation (radians, applied Z, Y, X) and scale the host sets.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public class BedrockPart {
    private final String name;
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;

    public BedrockPart(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Host: offset of the node in its parent, in 1/16 block. */
    public BedrockPart setPos(float x, float y, float z) {
        this.x = x; this.y = y; this.z = z;
        return this;
    }

    /** Host: rotation in radians. */
    public BedrockPart setRotation(float x, float y, float z) {
        xRot = x; yRot = y; zRot = z;
        return this;
    }

    public BedrockPart setScale(float x, float y, float z) {
        xScale = x; yScale = y; zScale = z;
        return this;
    }

    /** Moves the pose into this node's frame: translate, rotate, scale. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.m_85837_(x / 16.0, y / 16.0, z / 16.0);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.m_85841_(xScale, yScale, zScale);
        }
    }
}
