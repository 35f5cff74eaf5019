package com.vallevia.gunfirelight.source;

public final class BulletLightEnvelope {
    private BulletLightEnvelope() {}

    /**
     * Smooth falloff that is one at time zero and reaches zero at the end of the duration.
     */
    public static float terminal(double elapsed, float duration) {
        // Invalid input, and any time at or past the duration, gives 0.
        if (!Double.isFinite(elapsed) || !Float.isFinite(duration) ||
                duration <= 0 || elapsed < 0 || elapsed >= duration) return 0;
        // (1 - r)^2 (1 + 2r) equals 1 - 3r^2 + 2r^3, which has zero slope at both ends. r = 0.5
        // gives 0.5.
        float ratio = (float)(elapsed / duration);
        float remainder = 1 - ratio;
        return remainder * remainder * (1 + 2 * ratio);
    }
}
