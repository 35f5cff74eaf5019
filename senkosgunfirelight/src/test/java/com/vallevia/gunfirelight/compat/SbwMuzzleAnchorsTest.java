/*
 * Checks how SbwMuzzleAnchors builds fire-animation keys from a seat name and index, and which
 * animations it keeps when mapping them to a flare bone.
 */
package com.vallevia.gunfirelight.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SbwMuzzleAnchorsTest {
    @Test
    void animationKeyUsesSnakeCaseAndTheSeatIndex() {
        assertEquals("animation.main.fire", SbwMuzzleAnchors.animationKey("Main", 0));
        // CamelCase becomes snake_case, and an index above zero is appended, while index 0 adds
        // nothing.
        assertEquals("animation.secondary_gun.fire.2", SbwMuzzleAnchors.animationKey("SecondaryGun", 2));
    }

    @Test
    void parseKeepsFireAnimationsWithExactlyOneFlareBone() {
        Map<String, String> table = SbwMuzzleAnchors.parse(JsonParser.parseString("""
                {"animations": {
                  "animation.main.fire": {"bones": {"barrel": {}, "flare": {}}},
                  "animation.main.fire.2": {"bones": {"flare_b": {}}},
                  "animation.coax.fire": {"bones": {"flare1": {}, "flare2": {}}},
                  "animation.main.reload": {"bones": {"flare": {}}},
                  "animation.gun.fire": {"bones": {"barrel": {}}},
                  "animation.odd.fire": 3
                }}""").getAsJsonObject());
        // Only fire animations with a single flare-named bone remain: two flares, a reload, no
        // flare and a non-object entry are all dropped.
        assertEquals(Map.of("animation.main.fire", "flare", "animation.main.fire.2", "flare_b"), table);
        // An array instead of an object gives an empty table rather than an error.
        assertTrue(SbwMuzzleAnchors.parse(JsonParser.parseString("{\"animations\": []}").getAsJsonObject()).isEmpty());
    }
}
