/*
 * Checks that lights made through GunfireLightApi reach the world pass by reading screen-centre
 * brightness from frames the shared host renders before and after each API call. One test creates,
 * moves and removes a light, and checks that exists and update report whether it is still there;
 * the other gives a 20-tick lifetime and ticks the host until the light runs out.
 */
package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.vallevia.gunfirelight.source.GunfireLightApi;

import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightApiJobTest extends HostedJobTest {
    static final int CX = ExampleHost.WIDTH / 2, CY = ExampleHost.HEIGHT / 2;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
    }

    /**
     * Renders a frame before each reading, so the brightness reflects the lights that exist now
     * rather than those of the last frame drawn.
     */
    static double centre() {
        host.frame(0);
        return host.brightness(CX, CY, 4);
    }

    // A light made through the API brightens the wall in the world pass; updated away and removed, it doesn't.
    @Test
    void apiLightIsDrawnUntilRemoved() {
        // A resource reload clears the sources, as LightingControlJobTest checks, so the dark
        // reading holds no light left over from earlier work.
        host.reloadResources();
        double dark = centre();
        Vec3 eye = host.player.m_20299_(0);
        long light = GunfireLightApi.create(eye.f_82479_, eye.f_82480_, ExampleHost.WALL_Z - 1, 3, 1, 0.6F, 0.3F, 4,
                Double.POSITIVE_INFINITY, false, 2);
        assertTrue(GunfireLightApi.exists(light));
        double lit = centre();
        assertTrue(lit > dark + 20, lit + " vs " + dark);
        // update returns true while the handle is live; after moving the light 4 blocks along x,
        // the centre must read within 0.01 of dark.
        assertTrue(GunfireLightApi.update(light, eye.f_82479_ + 4, eye.f_82480_, ExampleHost.WALL_Z - 1, 3, 1, 0.6F, 0.3F, 4));
        assertEquals(dark, centre(), 0.01);
        assertTrue(GunfireLightApi.remove(light));
        assertFalse(GunfireLightApi.exists(light));
        // Once the light is removed, update on the same handle returns false and draws nothing.
        assertFalse(GunfireLightApi.update(light, eye.f_82479_, eye.f_82480_, ExampleHost.WALL_Z - 1, 3, 1, 0.6F, 0.3F, 4));
        assertEquals(dark, centre(), 0.01);
    }

    // A lifetime is given in ticks; a 20-tick light is drawn until 20 ticks have passed, then gone.
    @Test
    void finiteLifetimeIsCountedInTicks() {
        double dark = centre();
        Vec3 eye = host.player.m_20299_(0);
        long light = GunfireLightApi.create(eye.f_82479_, eye.f_82480_, ExampleHost.WALL_Z - 1, 3, 1, 0.6F, 0.3F, 4,
                20, false, 2);
        // After 19 ticks the 20-tick light must still be drawn; the single tick after the reading
        // ends it, and the handle is then gone.
        for (int tick = 0; tick < 19; tick++) host.tick();
        double lit = centre();
        assertTrue(lit > dark + 20, lit + " vs " + dark);
        host.tick();
        assertEquals(dark, centre(), 0.01);
        assertFalse(GunfireLightApi.exists(light));
    }
}
