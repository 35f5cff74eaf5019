/*
 * Reads foveated-projection settings from an optional class by reflection. It packs them into a
 * five-float array, center u and v, band u and v, then gain, in the layout LightTiles.build takes
 * as its warp. The class lookup runs once. After that, each read call writes into and returns the
 * same values array.
 */
package com.vallevia.gunfirelight.render;

import java.lang.reflect.Method;

final class OpticsProjectionBridge {
    private boolean searched;
    private Method active, center, band, gain;
    /**
     * Shared output array returned by every read. Callers see later reads overwrite it.
     */
    final float[] values = {.5f, .5f, .3f, .4f, 1};

    float[] read() {
        // The search flag is set before the lookup, so a failed lookup is never retried and active
        // stays null.
        if (!searched) {
            searched = true;
            try {
                Class<?> clazz = Class.forName("com.vallevia.optics.FoveatedProjection", false, getClass().getClassLoader());
                active = clazz.getMethod("sourceWarped");
                center = clazz.getMethod("centerUV");
                band = clazz.getMethod("bandUV");
                gain = clazz.getMethod("gain");
            } catch (ReflectiveOperationException | LinkageError ignored) {
                active = null;
            }
        }
        // Gain is reset to 1 on every call, so any early return disables warping in LightTiles.
        // Center and band may still hold earlier values.
        values[4] = 1;
        if (active == null) return values;
        try {
            if (!Boolean.TRUE.equals(active.invoke(null))) return values;
            float[] newCenter = (float[]) center.invoke(null), newBand = (float[]) band.invoke(null);
            float newGain = ((Number) gain.invoke(null)).floatValue();
            // Gain must lie in 1..64. Each center coordinate must lie in (.01, .99), with a band
            // above 0 and below its distance to the nearer edge. For example, a center of 0.2
            // allows a band below 0.2.
            if (newCenter.length < 2 || newBand.length < 2 || newGain < 1 || newGain > 64 ||
                    !valid(newCenter[0], newBand[0]) || !valid(newCenter[1], newBand[1])) return values;
            values[0] = newCenter[0];
            values[1] = newCenter[1];
            values[2] = newBand[0];
            values[3] = newBand[1];
            values[4] = newGain;
            return values;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            values[4] = 1;
            return values;
        }
    }

    private boolean valid(float point, float extent) {
        return Float.isFinite(point) && Float.isFinite(extent) &&
                point > .01f && point < .99f && extent > 0 && extent < Math.min(point, 1 - point);
    }
}
