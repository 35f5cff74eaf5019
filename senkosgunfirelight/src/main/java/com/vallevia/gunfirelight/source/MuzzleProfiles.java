package com.vallevia.gunfirelight.source;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Copies config lists only when they change. */
public final class MuzzleProfiles {
    private static Set<String> flash = Set.of(), integral = Set.of();
    private static List<? extends String> sourceFlash = List.of(), sourceIntegral = List.of();

    private MuzzleProfiles() {}

    /**
     * Both lists and their elements must be non-null, because List.copyOf and Set.copyOf throw on
     * null. Set.copyOf drops duplicates. Lists are compared element-wise, so an equal new list
     * leaves both copies untouched.
     */
    public static void configure(List<? extends String> flashHiders, List<? extends String> coaxialIntegral) {
        if (!sourceFlash.equals(flashHiders)) { sourceFlash = List.copyOf(flashHiders); flash = Set.copyOf(flashHiders); }
        if (!sourceIntegral.equals(coaxialIntegral)) { sourceIntegral = List.copyOf(coaxialIntegral); integral = Set.copyOf(coaxialIntegral); }
    }
    /**
     * Null is checked first because these immutable sets throw on contains(null).
     */
    public static boolean integral(String barrelId) { return barrelId != null && integral.contains(barrelId); }
    public static boolean flashHider(String barrelId) {
        if (barrelId == null) return false;
        if (flash.contains(barrelId)) return true;
        // Drops any namespace before the first ':' and normalizes case and hyphens, so
        // "mod:Flash-Hider" becomes "flash_hider".
        String path = barrelId.substring(barrelId.indexOf(':') + 1).toLowerCase(Locale.ROOT).replace('-', '_');
        return path.contains("flash_hider") || path.contains("flashhider") ||
                path.contains("flash_suppressor") || path.contains("flashsuppressor");
    }
}
