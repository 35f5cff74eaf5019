// Stand-in for SimpleBedrockModel (BoneState): a bone's animated state. Its local transform (set by the host)
// is composed with its parents' to give the global (model-space) transform.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import org.joml.Matrix4f;

public class BoneState {
    private final BoneDefinition definition;
    private final Matrix4f local = new Matrix4f();

    public BoneState(BoneDefinition definition) {
        this.definition = definition;
    }

    public BoneDefinition definition() {
        return definition;
    }

    /** Host: the bone's own transform in its parent's space. */
    public BoneState setLocalTransform(Matrix4f transform) {
        local.set(transform);
        return this;
    }

    /** Parent transforms applied outside this bone's own: root * ... * parent * local. */
    public Matrix4f getGlobalTransform(ModelInstance model) {
        Matrix4f result = new Matrix4f(local);
        String parent = definition.parent();
        for (int depth = 0; parent != null && depth < 256; depth++) {
            BoneState state = model.getBone(parent);
            if (state == null) break;
            result.mulLocal(state.local);
            parent = state.definition.parent();
        }
        return result;
    }
}
