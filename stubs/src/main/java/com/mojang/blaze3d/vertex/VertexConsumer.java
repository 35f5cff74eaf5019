// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.vertex.VertexConsumer): a vertex sink, only
// passed through by the mod.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
