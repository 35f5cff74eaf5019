// Stand-in for Iris (net.irisshaders.iris.targets.DepthTexture): a depth texture known by its GL texture id.
package net.irisshaders.iris.targets;

public class DepthTexture {
    private final int textureId;

    public DepthTexture(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }
}
