package com.vallevia.gunfirelight.source;

public final class BulletLightEnvelope {
    private BulletLightEnvelope() {}

    /**
     * Smooth falloff that is one at distance zero and reaches zero at the reachable distance.
     */
    public static float terminal(double distance, float reachableDistance) {
        // Invalid input, and any distance at or past the reach, gives 0.
        if (!Double.isFinite(distance) || !Float.isFinite(reachableDistance) ||
                reachableDistance <= 0 || distance < 0 || distance >= reachableDistance) return 0;
        // (1 - r)^2 (1 + 2r) equals 1 - 3r^2 + 2r^3, which has zero slope at both ends. r = 0.5
        // gives 0.5.
        float ratio = (float)(distance / reachableDistance);
        float remainder = 1 - ratio;
        return remainder * remainder * (1 + 2 * ratio);
    }
}
