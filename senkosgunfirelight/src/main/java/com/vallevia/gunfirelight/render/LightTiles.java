/*
 * Bins up to 256 point lights into a 32 by 18 grid of screen tiles. Each light arrives as 8
 * floats: position, radius, color and a pad. build first resets all state. It checks each light,
 * moves it into view space and projects the eight corners of its bounding cube to a 0..1 screen
 * box. It can remap that box through the optional warp parameters, then appends the light's index
 * to every tile the box covers. Afterwards, lights, indices, the counters and the tile bounds hold
 * the result until the next build.
 */
package com.vallevia.gunfirelight.render;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class LightTiles {
    /**
     * Each tile record is STRIDE shorts: one count followed by up to PER_TILE light indices.
     */
    public static final int MAX_LIGHTS = 256, PER_TILE = 32, COLUMNS = 32, ROWS = 18, STRIDE = PER_TILE + 1;
    /**
     * Tile (column c, row r) starts at (r * COLUMNS + c) * STRIDE. That first short is the tile's
     * count, and the next count shorts are indices into lights.
     */
    public final short[] indices = new short[COLUMNS * ROWS * STRIDE];
    /**
     * Holds 8 floats per accepted light, in acceptance order: view-space x, y, z, radius, color
     * clamped to 0..64, and a zero pad.
     */
    public final float[] lights = new float[MAX_LIGHTS * 8];
    /**
     * left and bottom are inclusive tile bounds and right and top are exclusive, covering only
     * lights that got into at least one tile. With none, left stays COLUMNS and right stays 0, so
     * left >= right signals an empty area.
     */
    public int lightCount, references, overflow, rejected, left, bottom, right, top;
    /**
     * Scratch vector reused for the view transform and for each corner projection.
     */
    private final Vector4f point = new Vector4f();

    public void build(Matrix4f projection, Matrix4f view, float[] input, int count, float[] warp) {
        build(projection, view, input, count, warp, PER_TILE);
    }
    public void build(Matrix4f projection, Matrix4f view, float[] input, int count, float[] warp, int capacity) {
        // Per-tile cap, clamped to 1..PER_TILE: a capacity of 0 becomes 1, and 100 becomes 32.
        int limit = Math.max(1, Math.min(PER_TILE, capacity));
        Arrays.fill(indices, (short) 0);
        rejected = overflow = references = lightCount = 0;
        left = COLUMNS;
        bottom = ROWS;
        top = right = 0;
        if (input == null) return;
        // Takes the smallest of count, the number of whole 8-float records in input, and
        // MAX_LIGHTS. For example, count 10 with a 60-float array gives 7, and a negative count
        // gives 0.
        int submitted = Math.max(0, Math.min(MAX_LIGHTS, Math.min(count, input.length / 8)));
        for (int lightIndex = 0; lightIndex < submitted; lightIndex++) {
            int source = lightIndex * 8;
            boolean valid = true;
            // Only the first seven components are checked; the pad slot is ignored.
            for (int component = 0; component < 7; component++) valid &= Float.isFinite(input[source + component]);
            float radius = input[source + 3];
            if (!valid || radius <= 0.001f || radius > 128 ||
                    Math.max(input[source + 4], Math.max(input[source + 5], input[source + 6])) <= 0) { rejected++; continue; }
            point.set(input[source], input[source + 1], input[source + 2], 1);
            view.transform(point);
            float x = point.x, y = point.y, z = point.z;
            // View space looks down -z. A sphere whose farthest point is not at least 0.02 in front
            // of the camera is dropped.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || z - radius >= -0.02f) { rejected++; continue; }
            float xMin = 0, yMin = 0, xMax = 1, yMax = 1;
            // A sphere that crosses the near limit keeps the full-screen box 0..1. Only spheres
            // wholly in front are projected.
            if (z + radius < -0.02f) {
                xMin = yMin = Float.POSITIVE_INFINITY;
                xMax = yMax = Float.NEGATIVE_INFINITY;
                // Bits 0, 1 and 2 of corner choose the minus or plus radius offset on x, y and z.
                // This yields all eight corners of the cube around the sphere.
                for (int corner = 0; corner < 8; corner++) {
                    point.set(x + ((corner & 1) == 0 ? -radius : radius), y + ((corner & 2) == 0 ? -radius : radius),
                            z + ((corner & 4) == 0 ? -radius : radius), 1);
                    projection.transform(point);
                    // A corner at or behind the projection's w = 0 plane cannot be divided safely,
                    // so the box falls back to full screen.
                    if (point.w <= 0 || !Float.isFinite(point.w)) {
                        xMin = yMin = 0;
                        xMax = yMax = 1;
                        break;
                    }
                    // Maps clip-space x and y from -1..1 to 0..1. For example, NDC 0.5 becomes
                    // 0.75.
                    float projectedX = .5f + .5f * point.x / point.w, projectedY = .5f + .5f * point.y / point.w;
                    xMin = Math.min(xMin, projectedX);
                    yMin = Math.min(yMin, projectedY);
                    xMax = Math.max(xMax, projectedX);
                    yMax = Math.max(yMax, projectedY);
                }
                // Only boxes wholly off screen are rejected; partly visible boxes are clamped to
                // the grid below.
                if (xMax < 0 || yMax < 0 || xMin > 1 || yMin > 1) { rejected++; continue; }
                // The warp is applied only when its gain (index 4) exceeds 1. Indices 0 and 2 act
                // on x, and 1 and 3 act on y.
                if (warp != null && warp.length >= 5 && warp[4] > 1.001f) {
                    xMin = warp(xMin, warp[0], warp[2], warp[4]);
                    xMax = warp(xMax, warp[0], warp[2], warp[4]);
                    yMin = warp(yMin, warp[1], warp[3], warp[4]);
                    yMax = warp(yMax, warp[1], warp[3], warp[4]);
                }
            }
            // Example: xMin 0.1 gives floor(3.2) = column 3, and xMax 1.4 gives 44, which is
            // clamped to column 31.
            int x0 = Math.max(0, Math.min(COLUMNS - 1, (int) Math.floor(xMin * COLUMNS)));
            int y0 = Math.max(0, Math.min(ROWS - 1, (int) Math.floor(yMin * ROWS)));
            int x1 = Math.max(0, Math.min(COLUMNS - 1, (int) Math.floor(xMax * COLUMNS)));
            int y1 = Math.max(0, Math.min(ROWS - 1, (int) Math.floor(yMax * ROWS)));
            // The light is stored and counted even if every tile it covers turns out to be full.
            int accepted = lightCount++;
            int destination = accepted * 8;
            lights[destination] = x;
            lights[destination + 1] = y;
            lights[destination + 2] = z;
            lights[destination + 3] = radius;
            for (int component = 4; component < 7; component++)
                lights[destination + component] = Math.min(64, Math.max(0, input[source + component]));
            lights[destination + 7] = 0;
            boolean used = false;
            for (int tileYIndex = y0; tileYIndex <= y1; tileYIndex++)
                for (int tileXIndex = x0; tileXIndex <= x1; tileXIndex++) {
                    int tile = (tileYIndex * COLUMNS + tileXIndex) * STRIDE;
                    int tileCount = indices[tile];
                    // Tiles fill first come, first served. Once a tile holds limit entries, later
                    // lights are only counted in overflow.
                    if (tileCount < limit) {
                        indices[tile + 1 + tileCount] = (short) accepted;
                        indices[tile] = (short) (tileCount + 1);
                        references++;
                        used = true;
                    } else overflow++;
                }
            if (used) {
                left = Math.min(left, x0);
                bottom = Math.min(bottom, y0);
                right = Math.max(right, x1 + 1);
                top = Math.max(top, y1 + 1);
            }
        }
    }
    /**
     * Stretches the window center ± band/gain by gain onto center ± band, and squeezes each side
     * linearly into the space left. With center .5, band .3 and gain 4, 0.45 maps to 0.3 and 0.2
     * maps to 0.2 * 0.2 / 0.425 ≈ 0.094.
     */
    public static float warp(float value, float center, float band, float gain) {
        float minimum = center - band / gain, maximum = center + band / gain;
        if (value < minimum) return value * (center - band) / Math.max(minimum, .00001f);
        if (value > maximum) return center + band + (value - maximum) * (1 - center - band) / Math.max(1 - maximum, .00001f);
        return center + (value - center) * gain;
    }
    /**
     * Inverse of warp with the same parameters. With center .5, band .3 and gain 4, 0.3 maps back
     * to 0.45.
     */
    public static float unwarp(float value, float center, float band, float gain) {
        float minimum = center - band, maximum = center + band;
        if (value < minimum) return value * (center - band / gain) / Math.max(minimum, .00001f);
        if (value > maximum) return center + band / gain + (value - maximum) * (1 - center - band / gain) / Math.max(1 - maximum, .00001f);
        return center + (value - center) / gain;
    }
}
