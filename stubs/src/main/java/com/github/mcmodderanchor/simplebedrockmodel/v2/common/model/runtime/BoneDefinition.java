// Stand-in for SimpleBedrockModel (BoneDefinition): a bone as authored in the model file: name, parent bone
// name (null for a root bone) and pivot point in model units.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

public record BoneDefinition(String name, String parent, float pivotX, float pivotY, float pivotZ) {
}
