/*
 * Drives LightRegistry through its public calls: handle reuse and staleness, refusal of bad input
 * and overflow, expiry and fade in collect, and the order, culling and clamping of the eight-float
 * records that collect writes.
 */
package com.vallevia.gunfirelight.source;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LightRegistryTest {
    private static long light(LightRegistry registry, double x, float radius, float intensity, double life, boolean fade, int rank) {
        return registry.create(x, 0, 0, radius, 1, 1, 1, intensity, 0, life, fade, rank);
    }

    @Test
    void handlesGoStaleWhenTheirSlotIsReused() {
        LightRegistry registry = new LightRegistry(4);
        long first = light(registry, 0, 1, 1, 10, false, 0);
        assertNotEquals(0, first);
        assertTrue(registry.contains(first));
        assertTrue(registry.remove(first));
        long second = light(registry, 0, 1, 1, 10, false, 0);
        // The low 16 bits hold the slot, and the old handle must still fail below, so the rest of
        // the handle changes when the slot is reused.
        assertEquals(first & 0xffff, second & 0xffff, "the freed slot is handed out again");
        assertFalse(registry.contains(first));
        assertFalse(registry.update(first, 1, 1, 1, 1, 1, 1, 1, 1));
        assertFalse(registry.remove(first));
        assertTrue(registry.contains(second));
        assertFalse(registry.contains(0));
    }

    @Test
    void refusesPastCapacityAndInvalidInput() {
        LightRegistry registry = new LightRegistry(2);
        assertNotEquals(0, light(registry, 0, 1, 1, 10, false, 0));
        assertNotEquals(0, light(registry, 0, 1, 1, 10, false, 0));
        // The third create goes past capacity 2, so it returns 0 and counts once in rejected, and
        // size stays at 2.
        assertEquals(0, light(registry, 0, 1, 1, 10, false, 0));
        assertEquals(1, registry.rejected());
        assertEquals(2, registry.size());
        LightRegistry other = new LightRegistry(2);
        assertEquals(0, light(other, Double.NaN, 1, 1, 10, false, 0));
        assertEquals(0, light(other, 0, 0, 1, 10, false, 0));
        assertEquals(0, light(other, 0, 1, -1, 10, false, 0));
        assertEquals(0, light(other, 0, 1, 1, 0, false, 0));
        assertThrows(IllegalArgumentException.class, () -> new LightRegistry(65537));
    }

    @Test
    void expiresAndFadesOverTheLifetime() {
        LightRegistry registry = new LightRegistry(4);
        light(registry, 0, 2, 1, 1, true, 0);
        float[] out = new float[8];
        // With life 1 and fade on, collect at time 0.5 writes red at index 4 as 1 × 1 × 0.5. At
        // time 1.0 the light expires and leaves the registry.
        assertEquals(1, registry.collect(0.5, 0, 0, 0, 100, out, 1));
        assertEquals(0.5F, out[4], 1e-5F, "halfway through, the fade is one half");
        assertEquals(0, registry.collect(1.0, 0, 0, 0, 100, out, 1));
        assertEquals(0, registry.size());
    }

    @Test
    void keepsTheHighestScoresInOrderAndSkipsTheExcluded() {
        LightRegistry registry = new LightRegistry(8);
        light(registry, 5, 1, 1, 10, false, 0);
        long ranked = light(registry, 5, 2, 1, 10, false, 8);
        light(registry, 2, 3, 1, 10, false, 0);
        light(registry, 400, 4, 1, 10, false, 16);
        float[] out = new float[16];
        // Records are eight floats with the radius at index 3. Rank 8 comes first, the light at x
        // 2 beats the one at x 5, and the rank-16 light at x 400 is culled past distance 100.
        assertEquals(2, registry.collect(0, 0, 0, 0, 100, out, 2));
        assertEquals(2F, out[3], "priority 8 outscores the rest");
        assertEquals(3F, out[11]);
        assertEquals(1, registry.culled(), "a light beyond the selection distance is culled");
        // Excluding the rank-8 handle moves the light at x 2 to first place and the radius-1 light
        // to second.
        assertEquals(2, registry.collectExcluding(0, 0, 0, 0, 100, out, 2, ranked));
        assertEquals(3F, out[3]);
        assertEquals(1F, out[11]);
    }

    @Test
    void clampsToUpperLimitsAndWritesCameraRelativeRecords() {
        LightRegistry registry = new LightRegistry(2);
        long id = registry.create(10, 20, 30, 100, 20, 0.5F, 0, 100, 0, Double.POSITIVE_INFINITY, false, 0);
        float[] out = new float[8];
        assertEquals(1, registry.collect(0, 9, 19, 29, 100, out, 8));
        // A camera at (9,19,29) leaves offsets of 1,1,1. Radius and intensity clamp from 100 to
        // 64, and red clamps from 20 to 16.
        assertArrayEquals(new float[] {1, 1, 1, 64, 16 * 64, 0.5F * 64, 0, 0}, out);
        assertTrue(registry.update(id, 0, 0, 0, 1, 1, 1, 1, 1));
        registry.clear();
        assertEquals(0, registry.size());
        assertFalse(registry.contains(id));
    }
}
