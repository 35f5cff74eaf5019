/*
 * Starts the profile command, then keeps ticking, shooting and rendering until the profiler
 * reports it is no longer active. It then checks that the report arrived as four chat lines: a
 * header, then world, hand and source timings.
 */
package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.vallevia.gunfirelight.render.LightPerformanceProfiler;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightingProfileJobTest extends HostedJobTest {
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        host = new ExampleHost(dir, false);
    }

    // /gunfirelight profile records 30 s of world and hand passes and source updates, then reports to chat.
    @Test
    void profileReportReachesChat() throws Exception {
        List<String> reply = host.command("gunfirelight profile");
        assertTrue(reply.get(0).startsWith("Lighting profile: 30.0s remaining"), reply.toString());
        // The 40 s deadline gives the 30 s profile room to finish, but stops a profiler that never
        // ends; the chat assertions then fail instead of the test hanging.
        long deadline = System.nanoTime() + 40_000_000_000L;
        while (LightPerformanceProfiler.active() && System.nanoTime() < deadline) {
            // A shot on each tick where m_46467_ is a multiple of 10 keeps sources updating
            // throughout the profile.
            if (host.level.m_46467_() % 10 == 0) host.shoot(host.player, 1);
            host.tick();
            host.frame(0);
            // The profile runs on wall-clock time, so the loop sleeps 10 ms per round rather than
            // finishing in an instant.
            Thread.sleep(10);
        }
        List<String> chat = host.playerChat();
        assertEquals(4, chat.size(), chat.toString());
        assertTrue(chat.get(0).startsWith("[GunfireLight] 30s lighting profile"), chat.get(0));
        assertTrue(chat.get(1).matches("\\[GunfireLight] World CPU avg .* calls\\) \\| GPU avg .*"), chat.get(1));
        assertTrue(chat.get(2).matches("\\[GunfireLight] Hand CPU avg .* calls\\) \\| GPU avg .*"), chat.get(2));
        assertTrue(chat.get(3).startsWith("[GunfireLight] Sources CPU avg "), chat.get(3));
    }
}
