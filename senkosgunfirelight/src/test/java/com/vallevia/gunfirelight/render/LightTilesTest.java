/*
 * Checks LightTiles, which bins view-space lights into a screen grid of tiles: per-tile counts,
 * overflow past a tile limit, rejection of lights that cannot reach the view, and a warp with its
 * inverse. The projection is 70 degrees at 16:9 and the view matrix is identity, so the light
 * positions are already in view space.
 */
package com.vallevia.gunfirelight.render;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LightTilesTest {
    private static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, 256F);
    private static final Matrix4f VIEW = new Matrix4f();

    /**
     * Expands x, y, z, radius groups into the 8-float layout with white colour and a zero last
     * slot, so the output is twice the input length.
     */
    private static float[] lights(float... xyzRadius) {
        float[] out = new float[xyzRadius.length * 2];
        for (int i = 0; i < xyzRadius.length / 4; i++) {
            System.arraycopy(xyzRadius, i * 4, out, i * 8, 4);
            out[i * 8 + 4] = out[i * 8 + 5] = out[i * 8 + 6] = 1;
        }
        return out;
    }

    private static int count(LightTiles tiles, int x, int y) {
        // Each tile's record starts at its index times STRIDE, and the first int there is its
        // light count.
        return tiles.indices[(y * LightTiles.COLUMNS + x) * LightTiles.STRIDE];
    }

    @Test
    void placesALightInTheTilesItCovers() {
        LightTiles tiles = new LightTiles();
        // A radius-1 light straight ahead at z -10 covers the centre tile (16, 9) but not the
        // corner, and its left and right bounds straddle column 16.
        tiles.build(PROJECTION, VIEW, lights(0, 0, -10, 1), 1, null);
        assertEquals(1, tiles.lightCount);
        assertEquals(1, count(tiles, 16, 9));
        assertEquals(0, count(tiles, 0, 0));
        assertTrue(tiles.left > 0 && tiles.right < 32 && tiles.left < 16 && tiles.right > 16);
        // The stored light keeps its view-space z at index 2.
        assertEquals(-10F, tiles.lights[2]);
        LightTiles right = new LightTiles();
        right.build(PROJECTION, VIEW, lights(8, 0, -10, 1), 1, null);
        assertTrue(right.left > 16, "a light to the right lands in right-hand tiles");
    }

    @Test
    void perTileLimitCountsOverflow() {
        LightTiles tiles = new LightTiles();
        // Three identical small lights with a tile limit of 2: all three count, the centre tile
        // holds 2 and the excess shows as overflow.
        tiles.build(PROJECTION, VIEW, lights(0, 0, -10, 0.2F, 0, 0, -10, 0.2F, 0, 0, -10, 0.2F), 3, null, 2);
        assertEquals(3, tiles.lightCount);
        assertEquals(2, count(tiles, 16, 9));
        assertTrue(tiles.overflow > 0);
    }

    @Test
    void rejectsLightsBehindOrBesideTheCameraAndCoversTheScreenWhenCrossingTheNearPlane() {
        LightTiles tiles = new LightTiles();
        // All three are rejected: one behind the camera, one 200 units aside, and one of radius 0.
        tiles.build(PROJECTION, VIEW, lights(0, 0, 10, 1, 200, 0, -10, 1, 0, 0, -10, 0), 3, null);
        assertEquals(0, tiles.lightCount);
        assertEquals(3, tiles.rejected);
        assertEquals(0, tiles.references);
        // A radius-1 light at z -0.5 reaches past the near plane at 0.05, so it covers every tile
        // and its bounds span all columns.
        tiles.build(PROJECTION, VIEW, lights(0, 0, -0.5F, 1), 1, null);
        assertEquals(LightTiles.COLUMNS * LightTiles.ROWS, tiles.references);
        assertEquals(0, tiles.left);
        assertEquals(LightTiles.COLUMNS, tiles.right);
    }

    @Test
    void warpFollowsTheBandAndUnwarpInvertsIt() {
        // Here 0.4 warps to 0.3 and 0.2 warps to 0.2 squared over 0.35, about 0.114; the loop
        // requires unwarp to undo warp within 1e-5 from 0 to 1.
        assertEquals(0.3F, LightTiles.warp(0.4F, 0.5F, 0.3F, 2), 1e-6F);
        assertEquals(0.2F * 0.2F / 0.35F, LightTiles.warp(0.2F, 0.5F, 0.3F, 2), 1e-6F);
        for (float value = 0; value <= 1; value += 0.05F) {
            float warped = LightTiles.warp(value, 0.4F, 0.2F, 3);
            assertEquals(value, LightTiles.unwarp(warped, 0.4F, 0.2F, 3), 1e-5F);
        }
        LightTiles plain = new LightTiles(), warped = new LightTiles();
        plain.build(PROJECTION, VIEW, lights(2, 0, -10, 0.5F), 1, null);
        // Passing the five-float array turns the warp on, and the same off-centre light then
        // starts in a column further right.
        warped.build(PROJECTION, VIEW, lights(2, 0, -10, 0.5F), 1, new float[] {0.5F, 0.5F, 0.3F, 0.4F, 2});
        assertTrue(warped.left > plain.left, "the warp stretches the centre band outward");
    }
}
