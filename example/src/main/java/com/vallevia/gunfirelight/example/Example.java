/*
 * Drives the mod through ExampleHost as a scripted night scene and prints what a player would
 * notice. It measures the wall's brightness at the screen centre at three moments: before any
 * shot, after the muzzle flashes, and with bullets in flight. It then writes the last frame as a
 * PNG, edits muzzle brightness through the config screen and prints the changed TOML lines.
 * Optionally it runs the profiler command until its report arrives. Every measurement depends on
 * the ticks and frames that play has already advanced, so the order of calls is the scenario.
 */
package com.vallevia.gunfirelight.example;

import com.vallevia.gunfirelight.render.LightPerformanceProfiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.shedaniel.clothconfig2.gui.entries.DoubleListEntry;

import net.minecraft.world.phys.Vec3;

/**
 * Starts the mod the way the game would and shows what a player would see: a night wall lit by
 * gunfire. Arguments: {@code sbw} loads Superb Warfare too; {@code profile} runs
 * {@code /gunfirelight profile} and waits for its report.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        boolean sbw = options.contains("sbw");
        Path run = Path.of(System.getProperty("example.dir", "example/target/run")).toAbsolutePath();
        // Removing the TOML lets the mod write a fresh one when it loads, so the later diff is
        // taken against defaults rather than an earlier run's edits.
        Files.deleteIfExists(run.resolve("config/senkos-gunfire-light-client.toml"));
        try (ExampleHost host = new ExampleHost(run, sbw)) {
            play(host, 10);
            // On the 320×180 target this is pixel (160, 90), and a half-size of 4 averages a 9×9
            // square of 81 pixels.
            int centreX = ExampleHost.WIDTH / 2, centreY = ExampleHost.HEIGHT / 2;
            double before = host.brightness(centreX, centreY, 4);

            host.shoot(host.player, 1.5);
            host.shoot(host.other, 1.5);
            // One tick renders three frames with the new sources, and the brightness reading comes
            // from the last of them (partial tick 2/3).
            play(host, 1);
            double muzzle = host.brightness(centreX, centreY, 4);
            print(host, "after the shots");
            host.shoot(host.player, 1.5);
            play(host, 2);
            print(host, "bullets in flight");
            double bullets = host.brightness(centreX, centreY, 4);
            if (sbw) {
                host.fireVehicle();
                host.sbwLocalShot();
                play(host, 1);
                print(host, "Superb Warfare vehicle shot, projectile and local shot");
                // Each light is 8 floats: camera-relative xyz, radius, rgb and a trailing 0.
                // Adding the eye at the same partial tick gives world coordinates.
                float[] lights = host.lights(host.partialTick);
                Vec3 eye = host.player.m_20299_(host.partialTick);
                for (int i = 0; i < lights.length; i += 8)
                    System.out.printf(Locale.ROOT, "  light at (%.2f, %.2f, %.2f) radius %.1f colour (%.2f, %.2f, %.2f)%n",
                            eye.f_82479_ + lights[i], eye.f_82480_ + lights[i + 1], eye.f_82481_ + lights[i + 2],
                            lights[i + 3], lights[i + 4], lights[i + 5], lights[i + 6]);
            }
            // At 1.5 blocks per tick from z ≈ 0.5, bullets reach the wall face at z = 6 in about
            // four ticks, so twenty ticks is enough for them to hit it.
            play(host, 20);
            print(host, "after the bullets hit the wall");
            System.out.printf(Locale.ROOT, "Wall brightness at the centre (0-255): before %.1f, muzzle flash %.1f, bullets %.1f%n",
                    before, muzzle, bullets);
            Path png = run.resolve("last-frame.png");
            // A fresh shot plus one tick makes the saved PNG show a lit frame rather than the dark
            // wall.
            host.shoot(host.player, 1.5);
            play(host, 1);
            host.target.writePng(png);
            System.out.println("Last frame written to " + png);

            List<String> toml = Files.readAllLines(host.configFile);
            ClothConfigScreen screen = (ClothConfigScreen) host.openConfigScreen();
            System.out.println("Config screen categories: " + screen.getCategoryNames());
            ((DoubleListEntry) screen.getEntry("Muzzle brightness")).setValue(12.0);
            boolean saved = screen.save();
            List<String> changed = new ArrayList<>(Files.readAllLines(host.configFile));
            // removeAll drops every line equal to any original line, leaving only new or edited
            // lines; an edited line identical to some other original line would not show.
            changed.removeAll(toml);
            System.out.println("Saved muzzle brightness 12 (" + saved + "); changed TOML line(s): " + changed);

            if (options.contains("profile")) {
                System.out.println(host.command("gunfirelight profile"));
                // This is a 40-second wall-clock limit in nanoseconds, so the loop ends even if
                // the profiler never reports inactive.
                long deadline = System.nanoTime() + 40_000_000_000L;
                while (LightPerformanceProfiler.active() && System.nanoTime() < deadline) {
                    // Firing whenever game time is a multiple of 20 gives the profiler a light to
                    // measure about once a second of game time.
                    if (host.level.m_46467_() % 20 == 0) host.shoot(host.player, 1.5);
                    play(host, 1);
                }
                // The profiler's report arrives as system chat messages to the local player rather
                // than as command replies.
                host.playerChat().forEach(line -> System.out.println("chat: " + line));
            }
        }
    }

    /** Game time: each tick, then three frames between it and the next. */
    private static void play(ExampleHost host, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            host.tick();
            for (int frame = 0; frame < 3; frame++) {
                // frame / 3F gives the partial ticks 0, 1/3 and 2/3, so a frame always falls
                // between two ticks.
                host.frame(frame / 3F);
                // The vehicle exists only when ExampleHost was built with Superb Warfare.
                if (host.vehicle != null) host.renderVehicle();
            }
        }
    }

    private static void print(ExampleHost host, String moment) throws Exception {
        System.out.println(moment + ": " + String.join(" | ", host.command("gunfirelight status")));
    }

    private Example() {
    }
}
