// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.MainTarget): the main render target the world
// is drawn into, always with its colour and depth textures.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(width, height, true);
    }
}
