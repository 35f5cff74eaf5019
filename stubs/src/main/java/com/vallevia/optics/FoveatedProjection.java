// Stand-in for the optional optics mod (com.vallevia.optics.FoveatedProjection): the static state of its
// foveated (warped) projection. Unwarped (false / gain 1) until the host turns it on with set(...).
package com.vallevia.optics;

public final class FoveatedProjection {
    private static boolean warped;
    private static float[] center = {0.5F, 0.5F};
    private static float[] band = {0.3F, 0.4F};
    private static float gain = 1.0F;

    private FoveatedProjection() {
    }

    public static boolean sourceWarped() {
        return warped;
    }

    public static float[] centerUV() {
        return center.clone();
    }

    public static float[] bandUV() {
        return band.clone();
    }

    public static float gain() {
        return warped ? gain : 1.0F;
    }

    /** Host: turns the warp on with the given centre, band (in screen UV) and gain. */
    public static void set(boolean sourceWarped, float centerU, float centerV, float bandU, float bandV, float gain) {
        warped = sourceWarped;
        center = new float[] {centerU, centerV};
        band = new float[] {bandU, bandV};
        FoveatedProjection.gain = gain;
    }

    /** Host: back to the unwarped projection. */
    public static void reset() {
        set(false, 0.5F, 0.5F, 0.3F, 0.4F, 1.0F);
    }
}
