// Stand-in for SimpleBedrockModel (ModelInstance): a live model whose bones can be found by name.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

public interface ModelInstance {
    BoneState getBone(String name);
}
