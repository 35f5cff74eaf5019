// Stand-in for GeckoLib (software.bernie.geckolib.core.animatable.GeoAnimatable): marks an animatable object.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
