package com.vallevia.gunfirelight.source;

public final class GunfireLightApi {
    /**
     * One shared registry with 8192 slots. Like the registry, these methods do no synchronization.
     */
    static final LightRegistry SOURCES = new LightRegistry(8192);
    /**
     * Time base passed as "now" to create. Lifetimes and fading are measured against it.
     */
    static double clock;

    private GunfireLightApi() {}

    /** Create a transient source. Rank is clamped to 0..16 and drives bounded priority selection. */
    public static long create(double x, double y, double z, float radius,
                              float red, float green, float blue, float intensity,
                              double lifetimeTicks, boolean fade, int rank) {
        // Returns 0 when the input is rejected or the registry is full.
        return SOURCES.create(x, y, z, radius, red, green, blue, intensity, clock, lifetimeTicks * 0.05D, fade, rank);
    }

    /** Update a source in place without changing either its lifetime or rank. */
    public static boolean update(long handle, double x, double y, double z, float radius,
                                 float red, float green, float blue, float intensity) {
        return SOURCES.update(handle, x, y, z, radius, red, green, blue, intensity);
    }

    /** Remove and invalidate a source. */
    public static boolean remove(long handle) { return SOURCES.remove(handle); }
    /** Returns whether the opaque handle currently references a live source. */
    public static boolean exists(long handle) { return SOURCES.contains(handle); }
}
