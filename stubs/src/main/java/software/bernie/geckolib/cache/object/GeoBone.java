// Stand-in for GeckoLib (software.bernie.geckolib.cache.object.GeoBone): a named model bone with the position,
// pivot (Bedrock geometry units, 1/16 block), rotation (radians, applied Z, Y, X) and scale the host sets.
package software.bernie.geckolib.cache.object;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private float posX, posY, posZ;
    private float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;

    public GeoBone(GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public GeoBone getParent() { return parent; }
    public String getName() { return name; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    /** Host: animated offset of the bone. */
    public GeoBone setPosition(float x, float y, float z) {
        posX = x; posY = y; posZ = z;
        return this;
    }

    /** Host: point the bone rotates and scales about. */
    public GeoBone setPivot(float x, float y, float z) {
        pivotX = x; pivotY = y; pivotZ = z;
        return this;
    }

    /** Host: rotation in radians. */
    public GeoBone setRotation(float x, float y, float z) {
        rotX = x; rotY = y; rotZ = z;
        return this;
    }

    /** Host: scale about the pivot. */
    public GeoBone setScale(float x, float y, float z) {
        scaleX = x; scaleY = y; scaleZ = z;
        return this;
    }
}
