/*
 * Declares the client gunfire lighting settings as one Forge config spec. There is a global
 * switch, then nested sections for muzzle light (with its suppressed variant), flash hiders,
 * gunpack ID overrides, bullet light, first-person model light and rendering. Each setting is a
 * static handle assigned once in the static initializer from a single builder, and SPEC is built
 * last so it holds every definition. Other code reads the handles to get the current values.
 */
package com.vallevia.gunfirelight;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class GunfireConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue MUZZLE_ENABLED;
    public static final ForgeConfigSpec.BooleanValue BULLET_ENABLED;
    public static final ForgeConfigSpec.BooleanValue MODEL_LIGHTING;
    public static final ForgeConfigSpec.BooleanValue CONTACT_SHADOWS;
    public static final ForgeConfigSpec.DoubleValue MUZZLE_RADIUS, MUZZLE_INTENSITY, MUZZLE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue BULLET_RADIUS, BULLET_INTENSITY, SUPPRESSED_RADIUS, SUPPRESSED_INTENSITY;
    public static final ForgeConfigSpec.DoubleValue SUPPRESSED_SECONDS, BULLET_FADE_SECONDS;
    public static final ForgeConfigSpec.DoubleValue FLASH_HIDER_RADIUS, FLASH_HIDER_INTENSITY, FLASH_HIDER_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FLASH_HIDER_IDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INTEGRAL_GUN_IDS;
    public static final ForgeConfigSpec.DoubleValue MODEL_INTENSITY, EXPOSURE;
    public static final ForgeConfigSpec.DoubleValue NIGHT_VISIBILITY, DISTANCE_FALLOFF;
    public static final ForgeConfigSpec.DoubleValue MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue LIGHTS_PER_TILE;

    static {
        // Each push opens a nested section, so keys such as "enabled", "radius" and "intensity"
        // can repeat across sections without clashing. Every push needs a matching pop before
        // build.
        var b = new ForgeConfigSpec.Builder();
        // Defined before any push, so this key sits at the top level, apart from the per-section
        // "enabled" switches.
        ENABLED = b.comment("Enable client GPU gunfire lighting.").define("enabled", true);

        b.push("muzzle");
        MUZZLE_ENABLED = b.comment("Enable the muzzle flash LIGHT. Does not change TaCZ's muzzle flash particles.").define("enabled", true);
        MUZZLE_RADIUS = b.comment("Finite radius in blocks. Light is zero outside this sphere.").defineInRange("radius", 10d, .5d, 32d);
        MUZZLE_INTENSITY = b.comment("Unsuppressed muzzle brightness. Higher values make nearby surfaces brighter.").defineInRange("intensity", 8d, 0d, 64d);
        MUZZLE_SECONDS = b.comment("Flash duration in seconds of simulation time.").defineInRange("durationSeconds", .12d, .02d, .5d);
        // The suppressed values share the "muzzle" section with the unsuppressed ones, under
        // distinct key names, rather than having a section of their own.
        SUPPRESSED_RADIUS = b.comment("Suppressed muzzle light range. Defaults approximate reduced flash; real devices vary.").defineInRange("suppressedRadius", 2.5d, 0.25d, 32d);
        SUPPRESSED_INTENSITY = b.comment("Suppressed muzzle brightness. Default 0.4 is a game approximation, not a measured universal ratio. Zero removes this light.").defineInRange("suppressedIntensity", 0.4d, 0.0d, 64d);
        SUPPRESSED_SECONDS = b.comment("Suppressed flash duration in seconds.").defineInRange("suppressedDurationSeconds", 0.04d, 0.01d, 0.5d);
        // Chaining pop() and push() leaves "muzzle" and opens "flashHider" in one step, so the
        // following "radius" resolves as flashHider.radius.
        b.pop().push("flashHider");
        FLASH_HIDER_RADIUS = b.comment("Light range for identified flash hiders, including flash-hiding hybrids.").defineInRange("radius", 3.0d, 0.25d, 32.0d);
        FLASH_HIDER_INTENSITY = b.comment("Flash-hider muzzle brightness. Approximate game default; does not change bullet light or TaCZ particles.").defineInRange("intensity", 0.8d, 0.0d, 64.0d);
        FLASH_HIDER_SECONDS = b.comment("Flash-hider muzzle light duration in seconds.").defineInRange("durationSeconds", 0.05d, 0.01d, 0.5d);
        b.pop().push("gunpackOverrides");
        // The single-element path gives the key name. Each list element is checked by validId, and
        // an empty list is accepted. The default holds one ID.
        FLASH_HIDER_IDS = b.comment("Extra attachment IDs treated as flash hiders. Clear flash_hider/flash_suppressor IDs are also recognized; hider alone is not.")
            .defineListAllowEmpty(List.of("flashHiderAttachments"), List.of("suffuse:cslr4_flash_hider"), GunfireConfig::validId);
        // The default lists four gun IDs. Like the flash hider list, an element that fails validId
        // is rejected.
        INTEGRAL_GUN_IDS = b.comment("Gun IDs with integral suppression that their pack does not declare through TaCZ's suppression property. Existing equipped/built-in suppressors are detected separately.")
            .defineListAllowEmpty(List.of("integrallySuppressedGuns"), List.of("ccrp:aac_honeybadger", "ccrp:honeybadger", "cib:asval", "eft:asval"), GunfireConfig::validId);
        b.pop().push("bullet");
        BULLET_ENABLED = b.comment("Light all TaCZ bullets, whether or not a tracer is visible.").define("enabled", true);
        BULLET_RADIUS = b.comment("Bullet light radius in blocks. Bullets farther from a surface than this do not light it.").defineInRange("radius", 4d, .25d, 16d);
        BULLET_INTENSITY = b.comment("Bullet brightness, independent of muzzle brightness.").defineInRange("intensity", 4d, 0d, 64d);
        // The range tops out at 0.25 seconds. A value of 0 is allowed, which the comment text
        // describes as disabling the fade.
        BULLET_FADE_SECONDS = b.comment("Short visual fade after a bullet is removed, to keep brief flights visible. Zero disables it.")
            .defineInRange("fadeSeconds", 0.06d, 0d, 0.25d);
        b.pop().push("model");
        MODEL_LIGHTING = b.comment("Light the first-person gun and hands using their actual rendering projection.").define("enabled", true);
        // The range is 0 to 4, with a default of 0.1.
        MODEL_INTENSITY = b.comment("First-person gun/hand light multiplier. World and third-person lighting use the settings above.").defineInRange("intensity", .1d, 0d, 4d);
        b.pop().push("rendering");
        EXPOSURE = b.comment("Overall light brightness multiplier for all light sources.").defineInRange("exposure", 3d, 0d, 8d);
        NIGHT_VISIBILITY = b.comment("Recover visible light response on dark surfaces. Zero keeps their existing darkness; higher values brighten night lighting.").defineInRange("nightVisibility", .25d, 0d, 1d);
        DISTANCE_FALLOFF = b.comment("How quickly light weakens with distance inside its finite radius. Smaller values carry more brightness farther.").defineInRange("distanceFalloff", .25d, .01d, 4d);
        CONTACT_SHADOWS = b.comment("Use visible depth to reduce light bleeding behind nearby surfaces. Turning off is faster.").define("contactShadows", true);
        // The default equals the upper bound of 32, so this setting can only be lowered from its
        // default.
        LIGHTS_PER_TILE = b.comment("Maximum simultaneous lights affecting a screen area. Lower values reduce GPU work during heavy gunfire.").defineInRange("lightsPerTile", 32, 1, 32);
        // The range is 32 to 512 blocks, with a default of 256.
        MAX_DISTANCE = b.comment("Maximum camera distance for selecting lights. Does not change any emitter's radius.").defineInRange("maxDistance", 256d, 32d, 512d);
        b.pop();
        // Built only after the final pop has closed "rendering". Every static final handle must be
        // assigned within this block, or the class will not compile.
        SPEC = b.build();
    }

    // Accepts lowercase namespace:path resource IDs.
    private static boolean validId(Object value) {
        // The whole string must match. "suffuse:cslr4_flash_hider" passes, while "Suffuse:x" fails
        // on the uppercase letter and "x" fails for lacking a colon. The path may contain slashes
        // but the namespace may not, and any non-String value returns false.
        return value instanceof String id && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    /**
     * The private constructor prevents instances; the class exposes only static members.
     */
    private GunfireConfig() {}
}
