// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.client.model.entity.VehicleModelInstance): a vehicle's
// live model; its bones by name, added by the host.
package com.atsuishio.superbwarfare.client.model.entity;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.ModelInstance;

import java.util.LinkedHashMap;
import java.util.Map;

public class VehicleModelInstance implements ModelInstance {
    private final Map<String, BoneState> bones = new LinkedHashMap<>();

    @Override
    public BoneState getBone(String name) {
        return bones.get(name);
    }

    /** Host: adds a bone under its definition's name. */
    public VehicleModelInstance addBone(BoneState bone) {
        bones.put(bone.definition().name(), bone);
        return this;
    }
}
