// Stand-in for Iris (net.irisshaders.iris.pipeline.IrisRenderingPipeline): the shader pipeline; hook target
// finalizeLevelRendering() (end of the level frame, a no-op here) and the private renderTargets field.
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.targets.RenderTargets;

public class IrisRenderingPipeline {
    private final RenderTargets renderTargets;

    public IrisRenderingPipeline(RenderTargets renderTargets) {
        this.renderTargets = renderTargets;
    }

    public void finalizeLevelRendering() {
    }
}
