/*
 * Holds two configured id sets, flash hiders and guns with integral ones. It answers lookups
 * against them. flashHider also falls back to a name pattern.
 */
package com.vallevia.gunfirelight.source;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Copies config lists only when they change. */
public final class MuzzleProfiles {
    private static Set<String> flash = Set.of(), integral = Set.of();
    /**
     * Copies of the last configured lists, kept so configure can tell whether anything changed.
     */
    private static List<? extends String> sourceFlash = List.of(), sourceIntegral = List.of();

    private MuzzleProfiles() {}

    public static void configure(List<? extends String> flashHiders, List<? extends String> integralGunIds) {
        // The sets are rebuilt only when the incoming list differs element by element from the
        // stored copy. Set.copyOf also collapses duplicate ids.
        if (!sourceFlash.equals(flashHiders)) { sourceFlash = List.copyOf(flashHiders); flash = Set.copyOf(flashHiders); }
        if (!sourceIntegral.equals(integralGunIds)) { sourceIntegral = List.copyOf(integralGunIds); integral = Set.copyOf(integralGunIds); }
    }
    public static boolean integral(String gunId) { return gunId != null && integral.contains(gunId); }
    public static boolean flashHider(String attachmentId) {
        if (attachmentId == null) return false;
        if (flash.contains(attachmentId)) return true;
        // Drops everything up to the first colon, or nothing if there is none, then lowercases and
        // turns hyphens into underscores. For example, "mod:Flash-Hider_A" becomes
        // "flash_hider_a", which matches.
        String path = attachmentId.substring(attachmentId.indexOf(':') + 1).toLowerCase(Locale.ROOT).replace('-', '_');
        return path.contains("flash_hider") || path.contains("flashhider") ||
                path.contains("flash_suppressor") || path.contains("flashsuppressor");
    }
}
