/*
 * Checks the mod's client config in a host without Superb Warfare. Loading writes a default TOML
 * and registers a Cloth Config screen, screen edits reach the file only on a successful save, and
 * a malformed gun-id cell blocks that save. The host and the captured log are shared by every
 * test. That is why screenWritesEditOnlyOnSave restores muzzle intensity to 8.0 and saves: the
 * other tests expect the default value and file whatever order they run in.
 */
package com.vallevia.gunfirelight.example;

import static org.junit.jupiter.api.Assertions.*;

import com.vallevia.gunfirelight.GunfireConfig;
import com.vallevia.gunfirelight.compat.SbwIntegration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import me.shedaniel.clothconfig2.gui.entries.DoubleListEntry;
import me.shedaniel.clothconfig2.gui.entries.StringListListEntry;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigJobTest extends HostedJobTest {
    /**
     * The list is filled by the root-logger appender for the whole class and never cleared, so
     * load-time messages stay visible to later tests.
     */
    private static final List<String> LOG = new ArrayList<>();

    @BeforeAll
    static void start(@TempDir Path dir) throws IOException {
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        // The appender is started before it is attached, since log4j only delivers events to
        // started appenders.
        capture.start();
        ((Logger) LogManager.getRootLogger()).addAppender(capture);
        // The host is built after the appender is attached, so the messages logged while the mod
        // loads, including its version line, are captured.
        host = new ExampleHost(dir, false);
    }

    // Loading the mod creates its client TOML with defaults, registers the config screen and logs its version.
    @Test
    void loadCreatesClientConfigRegistersScreenAndLogsVersion() throws IOException {
        List<String> toml = Files.readAllLines(host.configFile);
        // Keys inside a TOML section are written indented with a tab, so the match includes the
        // leading \t.
        assertTrue(toml.contains("\tradius = 10.0"), String.join("\n", toml));
        assertTrue(toml.contains("\tintegrallySuppressedGuns = "
                + "[\"ccrp:aac_honeybadger\", \"ccrp:honeybadger\", \"cib:asval\", \"eft:asval\"]"));
        assertEquals(ModConfig.Type.CLIENT, host.mod.getConfigs().get(0).getType());
        assertInstanceOf(ClothConfigScreen.class, host.openConfigScreen());
        assertTrue(LOG.stream().anyMatch(line -> line.contains("Gunfire light 0.3.0-sbw.2")), LOG.toString());
    }

    // The config screen has its 8 categories; an edited value reaches the TOML only when saved.
    @Test
    void screenWritesEditOnlyOnSave() throws IOException {
        ClothConfigScreen screen = (ClothConfigScreen) host.openConfigScreen();
        assertEquals(List.of("General", "Muzzle flash", "Suppressed shots", "Flash hiders", "Gunpack overrides",
                "Bullets", "Gun and hands", "Light behavior"), screen.getCategoryNames());
        List<String> before = Files.readAllLines(host.configFile);
        ((DoubleListEntry) screen.getEntry("Muzzle brightness")).setValue(12.0);
        // setValue alone changes neither the file nor the live config value, which stays at its
        // default of 8.0.
        assertEquals(before, Files.readAllLines(host.configFile));
        assertEquals(8.0, GunfireConfig.MUZZLE_INTENSITY.get());
        try {
            assertTrue(screen.save());
            List<String> changed = new ArrayList<>(Files.readAllLines(host.configFile));
            changed.removeAll(before);
            // The label "Muzzle brightness" maps to the TOML key intensity, and it is the only
            // line the save alters.
            assertEquals(List.of("\tintensity = 12.0"), changed);
            assertEquals(12.0, GunfireConfig.MUZZLE_INTENSITY.get());
        } finally {
            // Restoring the value and saving the spec puts both the live value and the file back
            // to defaults for the other tests.
            GunfireConfig.MUZZLE_INTENSITY.set(8.0);
            GunfireConfig.SPEC.save();
        }
    }

    // An id cell not in lowercase namespace:id form shows the hint and blocks the save.
    @Test
    void badIdCellBlocksSave() throws IOException {
        ClothConfigScreen screen = (ClothConfigScreen) host.openConfigScreen();
        StringListListEntry ids = (StringListListEntry) screen.getEntry("Integrally suppressed gun IDs");
        List<String> before = Files.readAllLines(host.configFile);
        ((DoubleListEntry) screen.getEntry("Muzzle brightness")).setValue(12.0);
        // The capital C breaks the lowercase namespace:id rule and produces the single hint
        // asserted below.
        ids.addCell("Cib:asval");
        assertEquals(List.of("Use namespace:id (lowercase)."),
                screen.getErrors().stream().map(Component::getString).toList());
        // With an error present, save refuses: the file and live value stay unchanged, and the
        // valid brightness edit is discarded too.
        assertFalse(screen.save());
        assertEquals(before, Files.readAllLines(host.configFile));
        assertEquals(8.0, GunfireConfig.MUZZLE_INTENSITY.get());
    }

    // Without Superb Warfare the adapter stays off (SBW's own flashes are not cancelled).
    @Test
    void adapterOffWithoutSuperbWarfare() throws Exception {
        // The host was built with superbWarfare false, so the mod list lacks superbwarfare and the
        // status line reports it absent.
        assertTrue(host.command("gunfirelight status").get(0).endsWith(", SBW absent"));
        assertFalse(SbwIntegration.active());
    }
}
