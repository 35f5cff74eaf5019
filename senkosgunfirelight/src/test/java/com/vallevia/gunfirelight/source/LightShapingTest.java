/*
 * Checks the terminal fade curve of BulletLightEnvelope at its ends and on bad input, and how
 * MuzzleProfiles matches names against its configured lists and a flash-hider name rule.
 */
package com.vallevia.gunfirelight.source;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LightShapingTest {
    @Test
    void terminalEnvelopeIsASmoothWindow() {
        assertEquals(1F, BulletLightEnvelope.terminal(0, 1));
        assertEquals(0.5F, BulletLightEnvelope.terminal(0.5, 1), 1e-6F);
        // With second argument 1 the expected values fit 1 - (3u² - 2u³): at u 0.75 this gives 1 -
        // 0.84375 = 0.15625.
        assertEquals(0.15625F, BulletLightEnvelope.terminal(0.75, 1), 1e-6F);
        assertEquals(0F, BulletLightEnvelope.terminal(1, 1));
        assertEquals(0F, BulletLightEnvelope.terminal(-0.1, 1));
        assertEquals(0F, BulletLightEnvelope.terminal(Double.NaN, 1));
        assertEquals(0F, BulletLightEnvelope.terminal(0.1, 0));
    }

    @Test
    void muzzleProfilesMatchListsAndFlashHiderNames() {
        MuzzleProfiles.configure(List.of("pack:silencer_like"), List.of("cib:asval"));
        assertTrue(MuzzleProfiles.integral("cib:asval"));
        assertFalse(MuzzleProfiles.integral("cib:ak47"));
        assertFalse(MuzzleProfiles.integral(null));
        assertTrue(MuzzleProfiles.flashHider("pack:silencer_like"));
        // Names match on the part after the colon, in either case and with hyphen or underscore.
        // Flash hider and flashsuppressor count, but hider alone and a flash_hider namespace do
        // not.
        assertTrue(MuzzleProfiles.flashHider("mod:Flash-Hider_a"));
        assertTrue(MuzzleProfiles.flashHider("mod:ak_flashsuppressor"));
        assertFalse(MuzzleProfiles.flashHider("mod:hider"));
        assertFalse(MuzzleProfiles.flashHider("flash_hider:brake"));
        assertFalse(MuzzleProfiles.flashHider(null));
        // configure replaces both lists, so passing empty lists drops the earlier entries from the
        // shared static state.
        MuzzleProfiles.configure(List.of(), List.of());
        assertFalse(MuzzleProfiles.flashHider("pack:silencer_like"));
        assertFalse(MuzzleProfiles.integral("cib:asval"));
    }
}
