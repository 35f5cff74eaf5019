/*
 * Keeps the mixin JSON and the compiled mixin classes in step. It reads
 * senkosgunfirelight.mixins.json from the classpath, checks its package, gathers names from the
 * mixins, client and server sections and loads each one. That set must equal the names of class
 * files ending in Mixin in the mixin output folder.
 */
package com.vallevia.gunfirelight.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MixinConfigTest {
    @Test
    void configListsExactlyTheMixinClasses() throws Exception {
        JsonObject config;
        try (var reader = new InputStreamReader(getClass().getResourceAsStream("/senkosgunfirelight.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        assertEquals("com.vallevia.gunfirelight.mixin", config.get("package").getAsString());
        Set<String> listed = new TreeSet<>();
        for (String section : new String[] {"mixins", "client", "server"})
            if (config.has(section)) config.getAsJsonArray(section).forEach(name -> listed.add(name.getAsString()));
        // Loading with initialize false proves each listed class exists without running its static
        // code.
        for (String name : listed) Class.forName("com.vallevia.gunfirelight.mixin." + name, false, getClass().getClassLoader());
        // BulletLightTickMixin only locates the folder of compiled mixin classes.
        Path folder = Path.of(BulletLightTickMixin.class.getResource("BulletLightTickMixin.class").toURI()).getParent();
        try (Stream<Path> files = Files.list(folder)) {
            Set<String> present = files.map(file -> file.getFileName().toString())
                    .filter(file -> file.endsWith("Mixin.class"))
                    .map(file -> file.substring(0, file.length() - 6))
                    .collect(Collectors.toCollection(TreeSet::new));
            // An unlisted mixin class, or a listed name with no class, fails here.
            assertEquals(present, listed);
        }
    }
}
