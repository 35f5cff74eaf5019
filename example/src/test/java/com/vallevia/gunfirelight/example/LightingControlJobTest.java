/*
 * Checks the one-line status command and which events reset the gunfire light's sources and
 * renderer state. Each test starts with ten ticks, a resource reload and a frame, so it begins
 * with no tracked bullets. Events go straight to the Forge bus, and lights() counts the host's
 * collected lights. A reset posted from another thread only takes effect when the render thread's
 * queue is replayed.
 */
package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.vallevia.gunfirelight.source.GunfireSources;

import java.nio.file.Path;

import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightingControlJobTest extends HostedJobTest {
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
    }

    @BeforeEach
    void fresh() {
        // statusLine expects tracked bullets=1 after a single shot, so the bullets from earlier
        // tests must be finished and cleared before it runs.
        for (int i = 0; i < 10; i++) host.tick();
        host.reloadResources();
        host.frame(0);
    }

    static String status() throws Exception {
        return host.command("gunfirelight status").get(0);
    }

    static int lights() {
        // Each light is 8 floats, so a 16-float array counts as 2 lights.
        return host.lights(0).length / 8;
    }

    // One status line with the counters, both renderers' states and the SBW state.
    @Test
    void statusLine() throws Exception {
        // The joined and finished counters persist across tests, so they are read first. One shot
        // must raise joined by exactly 1 and leave finished unchanged.
        long joined = GunfireSources.joinedBullets(), finished = GunfireSources.finishedBullets();
        host.shoot(host.player, 1);
        host.frame(0);
        assertEquals(1, host.command("gunfirelight status").size());
        assertEquals("[Tacz/Sbw] Gunfire light: enabled=true, tracked bullets=1, joined/finished=" + (joined + 1) + "/"
                + finished + ", submitted=2, tile overflow=0, world=active, gun/hands=active, SBW absent", status());
    }

    // Client level unload, logout and resource reload reset sources and renderer state; a server level
    // unload doesn't; a reset from another thread waits for the render thread's queue.
    @Test
    void resetOnUnloadLogoutReloadAndOffThread() throws Exception {
        host.shoot(host.player, 1);
        host.frame(0);
        // This unload is for a fresh level rather than the host's client level, so the lights must
        // survive it.
        post(new LevelEvent.Unload(new Level(false)));
        assertTrue(lights() > 0);
        post(new LevelEvent.Unload(host.level));
        assertEquals(0, lights());
        String status = status();
        assertTrue(status.contains("tracked bullets=0, ") && status.contains("world=idle, gun/hands=idle"), status);

        host.shoot(host.player, 1);
        post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(0, lights());

        host.shoot(host.player, 1);
        host.reloadResources();
        assertEquals(0, lights());

        host.shoot(host.player, 1);
        // A logout posted off the render thread doesn't clear the lights at once; they stay until
        // RenderSystem.replayQueue runs the queued reset.
        Thread network = new Thread(() -> post(new ClientPlayerNetworkEvent.LoggingOut()));
        network.start();
        network.join();
        assertTrue(lights() > 0);
        RenderSystem.replayQueue();
        assertEquals(0, lights());
    }

    static void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }
}
