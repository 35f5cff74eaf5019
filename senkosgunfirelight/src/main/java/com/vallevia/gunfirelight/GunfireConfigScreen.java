/*
 * Builds a Cloth Config screen that edits the client-side ForgeConfigSpec values held in
 * GunfireConfig, with one category for each group of lighting settings. The create method
 * assembles the builder and routes most entries through three helpers: toggle for booleans, number
 * for bounded doubles and ids for string lists. Each helper seeds its widget from the current
 * value, offers the spec default for reset and writes back through the value's set method on save.
 * After the edits are written, the saving runnable calls GunfireConfig.SPEC.save to persist them.
 */
package com.vallevia.gunfirelight;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

public final class GunfireConfigScreen {
    /**
     * The parent screen is where the player returns when this screen closes, and the built screen
     * is returned to the caller.
     */
    public static Screen create(Screen parent) {
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(text("[Tacz/Sbw] Gunfire light"))
                .setSavingRunnable(GunfireConfig.SPEC::save)
                .setShouldListSmoothScroll(true);
        ConfigEntryBuilder entries = builder.entryBuilder();

        ConfigCategory general = builder.getOrCreateCategory(text("General"));
        // A toggle's tooltip sits under its label, and both are fixed strings passed straight to
        // text.
        toggle(general, entries, "Enable gunfire lighting", GunfireConfig.ENABLED,
                "Changes take effect after saving. These are visual client settings.");
        // The min and max bounds are applied by the double field itself, so a value typed outside
        // 0 to 8 is flagged by the field rather than clamped here.
        number(general, entries, "Overall brightness", GunfireConfig.EXPOSURE, 0, 8,
                "Multiplier for all gunfire lights. Default: 3.0.");
        number(general, entries, "Night visibility", GunfireConfig.NIGHT_VISIBILITY, 0, 1,
                "Helps lights reveal dark surfaces. Increase for stronger night lighting.");

        ConfigCategory muzzle = builder.getOrCreateCategory(text("Muzzle flash"));
        toggle(muzzle, entries, "Muzzle flash lighting", GunfireConfig.MUZZLE_ENABLED,
                "Turn barrel light on or off. TaCZ's visible flash particles are unchanged.");
        number(muzzle, entries, "Muzzle brightness", GunfireConfig.MUZZLE_INTENSITY, 0, 64,
                "Peak brightness of an unsuppressed shot. Default: 8.");
        // The lower bound of 0.5 keeps the muzzle range above zero, while the suppressed and
        // flash-hider ranges further down allow values down to 0.25.
        number(muzzle, entries, "Muzzle light range (blocks)", GunfireConfig.MUZZLE_RADIUS, 0.5, 32,
                "Light fades smoothly and reaches zero at this distance from the barrel.");
        number(muzzle, entries, "Flash duration (seconds)", GunfireConfig.MUZZLE_SECONDS, 0.02, 0.5,
                "How long each muzzle light fades. Default: 0.12 seconds.");

        ConfigCategory suppressed = builder.getOrCreateCategory(text("Suppressed shots"));
        number(suppressed, entries, "Suppressed brightness", GunfireConfig.SUPPRESSED_INTENSITY, 0, 64,
                "Used only when TaCZ identifies the gun as suppressed. Zero disables suppressed muzzle light.");
        number(suppressed, entries, "Suppressed range (blocks)", GunfireConfig.SUPPRESSED_RADIUS, 0.25, 32,
                "Separate light range for suppressed shots.");
        number(suppressed, entries, "Suppressed duration (seconds)", GunfireConfig.SUPPRESSED_SECONDS, 0.01, 0.5,
                "Separate flash duration for suppressed shots.");

        ConfigCategory flashHider = builder.getOrCreateCategory(text("Flash hiders"));
        number(flashHider, entries, "Flash-hider brightness", GunfireConfig.FLASH_HIDER_INTENSITY, 0, 64,
                "Reduced muzzle light for flash hiders and identified hybrids. Does not dim bullets.");
        number(flashHider, entries, "Flash-hider range (blocks)", GunfireConfig.FLASH_HIDER_RADIUS, 0.25, 32,
                "Default: 3 blocks. A muzzle brake alone keeps the normal light profile.");
        number(flashHider, entries, "Flash-hider duration (seconds)", GunfireConfig.FLASH_HIDER_SECONDS, 0.01, 0.5,
                "Default: 0.05 seconds. These defaults approximate real effects; devices vary.");

        ConfigCategory compatibility = builder.getOrCreateCategory(text("Gunpack overrides"));
        // Both override lists use ids, so each cell is checked against the namespace:id pattern
        // before it can be saved.
        ids(compatibility, entries, "Extra flash-hider attachment IDs", GunfireConfig.FLASH_HIDER_IDS,
                "For custom attachments without an identifiable flash-hider ID. Use namespace:attachment_id.");
        ids(compatibility, entries, "Integrally suppressed gun IDs", GunfireConfig.INTEGRAL_GUN_IDS,
                "For built-in suppressors whose gunpack lacks suppression metadata. Use namespace:gun_id. "
                        + "These settings apply to everyone seen on your screen.");

        ConfigCategory bullets = builder.getOrCreateCategory(text("Bullets"));
        toggle(bullets, entries, "Bullet lighting", GunfireConfig.BULLET_ENABLED,
                "Every tracked TaCZ bullet can emit light, with or without a visible tracer.");
        number(bullets, entries, "Bullet brightness", GunfireConfig.BULLET_INTENSITY, 0, 64,
                "Brightness of moving bullet lights. Independent of muzzle brightness.");
        number(bullets, entries, "Bullet light range (blocks)", GunfireConfig.BULLET_RADIUS, 0.25, 16,
                "A bullet farther than this from a surface does not illuminate it.");
        number(bullets, entries, "Removal fade (seconds)", GunfireConfig.BULLET_FADE_SECONDS, 0, 0.25,
                "Brief fade at the end of a bullet's flight keeps fast shots visible. Zero disables the fade.");

        ConfigCategory model = builder.getOrCreateCategory(text("Gun and hands"));
        toggle(model, entries, "Light first-person gun and hands", GunfireConfig.MODEL_LIGHTING,
                "Adds spatial lighting to the held gun and hands. Other players use normal world-surface lighting.");
        number(model, entries, "Gun and hand brightness", GunfireConfig.MODEL_INTENSITY, 0, 4,
                "Multiplier for first-person model lighting. World brightness is unaffected.");

        ConfigCategory behavior = builder.getOrCreateCategory(text("Light behavior"));
        number(behavior, entries, "Distance falloff", GunfireConfig.DISTANCE_FALLOFF, 0.01, 4,
                "Smaller values keep light brighter farther from its source, within the same range.");
        toggle(behavior, entries, "Contact shadows", GunfireConfig.CONTACT_SHADOWS,
                "Reduce light bleeding behind visible surfaces. Disabling can improve performance.");
        // LIGHTS_PER_TILE is an integer value, so it is built inline as a slider because the
        // number helper only handles DoubleValue; the slider confines it to the range 1 to 32.
        behavior.addEntry(entries.startIntSlider(text("Lights per screen area"),
                        GunfireConfig.LIGHTS_PER_TILE.get(), 1, 32)
                .setDefaultValue(GunfireConfig.LIGHTS_PER_TILE.getDefault())
                .setSaveConsumer(GunfireConfig.LIGHTS_PER_TILE::set)
                .setTooltip(text("Limits overlapping lights during heavy gunfire. Lower values save GPU work; "
                        + "the strongest lights are prioritized."))
                .build());
        // Unlike the other ranges, this bound starts at 32 and reaches 512, so the tracking
        // distance can never be set below 32 blocks.
        number(behavior, entries, "Light selection distance (blocks)", GunfireConfig.MAX_DISTANCE, 32, 512,
                "Maximum distance from your camera to track visible light contributions. "
                        + "Does not extend individual light range.");

        return builder.build();
    }

    /**
     * This is the single place where every title, label and tooltip string is turned into a
     * Component.
     */
    private static Component text(String value) {
        return Component.m_237113_(value);
    }

    /**
     * The spec returns a List<? extends String>, so the current value and the default are each
     * copied into a new ArrayList<String>. This gives the list editor its own mutable list.
     */
    private static void ids(ConfigCategory category, ConfigEntryBuilder entries, String label,
            ForgeConfigSpec.ConfigValue<List<? extends String>> value, String tooltip) {
        category.addEntry(entries.startStrList(text(label), new ArrayList<>(value.get()))
                .setDefaultValue(new ArrayList<>(value.getDefault()))
                .setSaveConsumer(value::set)
                .setCellErrorSupplier(item -> item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                        ? Optional.empty() : Optional.of(text("Use namespace:id (lowercase).")))
                .setTooltip(text(tooltip))
                .build());
    }

    /**
     * Seeds the toggle from the current value and resets it to the spec default; save writes the
     * result back through the same BooleanValue.
     */
    private static void toggle(ConfigCategory category, ConfigEntryBuilder entries, String label,
            ForgeConfigSpec.BooleanValue value, String tooltip) {
        category.addEntry(entries.startBooleanToggle(text(label), value.get())
                .setDefaultValue(value.getDefault())
                .setTooltip(text(tooltip))
                .setSaveConsumer(value::set)
                .build());
    }

    /**
     * Seeds a double field from the current value and limits it to the range [min, max]; the spec
     * default is used for reset, and save writes through set.
     */
    private static void number(ConfigCategory category, ConfigEntryBuilder entries, String label,
            ForgeConfigSpec.DoubleValue value, double min, double max, String tooltip) {
        category.addEntry(entries.startDoubleField(text(label), value.get())
                .setDefaultValue(value.getDefault())
                .setMin(min)
                .setMax(max)
                .setTooltip(text(tooltip))
                .setSaveConsumer(value::set)
                .build());
    }

    /**
     * This class only holds static helpers, so the private constructor blocks creating instances.
     */
    private GunfireConfigScreen() {
    }
}
