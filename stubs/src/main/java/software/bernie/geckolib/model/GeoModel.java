// Stand-in for GeckoLib (software.bernie.geckolib.model.GeoModel): an animatable's model; here the list of
// top-level bones the host adds, in render order.
package software.bernie.geckolib.model;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class GeoModel<T extends GeoAnimatable> {
    private final List<GeoBone> bones = new ArrayList<>();

    /** Host: adds a bone to the model. */
    public GeoModel<T> addBone(GeoBone bone) {
        bones.add(bone);
        return this;
    }

    public List<GeoBone> getBones() {
        return bones;
    }
}
