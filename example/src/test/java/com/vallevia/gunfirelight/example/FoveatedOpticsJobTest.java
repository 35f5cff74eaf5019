package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.vallevia.gunfirelight.source.GunfireLightApi;
import com.vallevia.optics.FoveatedProjection;

import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoveatedOpticsJobTest extends HostedJobTest {
    /** Screen columns 0.6 (where the light is) and 0.7 (which a warp of gain 2 around the centre shows 0.6 at). */
    static final int LIGHT_X = ExampleHost.WIDTH * 6 / 10, WARPED_X = ExampleHost.WIDTH * 7 / 10, Y = ExampleHost.HEIGHT / 2;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
    }

    @AfterAll
    static void stop() {
        FoveatedProjection.reset();
    }

    /** The wall at this column with a small light just before the wall at column 0.6, under this warp (gain 1: none). */
    static double litAt(int x, float band, float gain) {
        host.reloadResources();
        host.frame(0);
        Vec3 eye = host.player.m_20299_(0);
        double halfWidth = (ExampleHost.WALL_Z - eye.f_82481_) * Math.tan(Math.toRadians(35)) * ExampleHost.WIDTH / ExampleHost.HEIGHT;
        // The camera looks toward +Z, so screen right is world -X.
        GunfireLightApi.create(eye.f_82479_ - 0.2 * halfWidth, eye.f_82480_, ExampleHost.WALL_Z - 0.2, 0.6F, 1, 1, 1, 4,
                Double.POSITIVE_INFINITY, false, 2);
        try {
            FoveatedProjection.set(true, 0.5F, 0.5F, band, 0.3F, gain);
            host.frame(0);
            return host.brightness(x, Y, 2);
        } finally {
            FoveatedProjection.reset();
        }
    }

    // With the foveated projection on, the world pass lights the warped (magnified) screen position.
    @Test
    void warpedProjectionMovesTheLitSpot() {
        double plain = litAt(WARPED_X, 0.3F, 1), warped = litAt(WARPED_X, 0.3F, 2);
        assertTrue(warped > plain + 40, warped + " vs " + plain);
    }

    // Invalid warp values (band past the screen edge, gain over 64) give the unwarped frame.
    @Test
    void invalidWarpValuesGiveNoWarp() {
        double plain = litAt(LIGHT_X, 0.3F, 1);
        assertEquals(plain, litAt(LIGHT_X, 0.6F, 2), 0.01);
        assertEquals(plain, litAt(LIGHT_X, 0.3F, 65), 0.01);
    }
}
