/*
 * Round-trips the client config file. Registering the spec writes a default TOML into a temporary
 * folder; the test checks defaults, edits the file by text replacement, reloads it and checks the
 * parsed values. It then shows that set() changes memory only until SPEC.save() writes it. Each
 * step relies on the one before, so the order must hold.
 */
package com.vallevia.gunfirelight;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GunfireConfigTest {
    @Test
    void clientFileRoundTripKeepsDefaultsChecksIdsAndSaves(@TempDir Path folder) throws Exception {
        // Points the config folder at the JUnit temp directory so the file is written there.
        FMLPaths.CONFIGDIR.set(folder);
        ModLoadingContext.get().setActiveContainer(ModList.get().addMod(SenkosGunfireLight.ID));
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, GunfireConfig.SPEC, "test.toml");
        Path file = folder.resolve("test.toml");
        String created = Files.readString(file);
        // The default list must appear with this exact spacing, or the replace below silently
        // changes nothing.
        assertTrue(created.contains("integrallySuppressedGuns = [\"ccrp:aac_honeybadger\", \"ccrp:honeybadger\", \"cib:asval\", \"eft:asval\"]"), created);
        assertEquals(10.0, GunfireConfig.MUZZLE_RADIUS.get());
        assertEquals(32, GunfireConfig.LIGHTS_PER_TILE.get());
        assertTrue(GunfireConfig.CONTACT_SHADOWS.get());

        Files.writeString(file, created
                .replace("integrallySuppressedGuns = [\"ccrp:aac_honeybadger\", \"ccrp:honeybadger\", \"cib:asval\", \"eft:asval\"]",
                        "integrallySuppressedGuns = [\"cib:asval\", \"Cib:asval\", \"asval\", \"pack:guns/vss\"]")
                .replace("lightsPerTile = 32", "lightsPerTile = 8"));
        // Reloads the mod's first registered config from the edited file.
        ModList.get().getModContainerById(SenkosGunfireLight.ID).orElseThrow().getConfigs().get(0).load();
        // Of four ids written, only these two survive: the capitalised id and the one without a
        // namespace are dropped.
        assertEquals(List.of("cib:asval", "pack:guns/vss"), GunfireConfig.INTEGRAL_GUN_IDS.get());
        assertEquals(8, GunfireConfig.LIGHTS_PER_TILE.get());

        GunfireConfig.MUZZLE_INTENSITY.set(12.0);
        assertFalse(Files.readString(file).contains("intensity = 12.0"), "set alone does not write");
        // Only save() flushes the in-memory value to the file.
        GunfireConfig.SPEC.save();
        assertTrue(Files.readString(file).contains("intensity = 12.0"));
    }
}
