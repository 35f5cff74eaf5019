// Stand-in for Iris (net.irisshaders.iris.targets.RenderTargets): the shader pack's render targets; here only
// the depth texture without the hand, whose GL id the host gives.
package net.irisshaders.iris.targets;

public class RenderTargets {
    private DepthTexture depthTextureNoHand;

    public RenderTargets(int depthNoHandTextureId) {
        this.depthTextureNoHand = new DepthTexture(depthNoHandTextureId);
    }

    public DepthTexture getDepthTextureNoHand() {
        return depthTextureNoHand;
    }
}
