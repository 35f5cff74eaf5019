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

/**
 * Builds the Cloth Config editor for GunfireConfig. Each entry reads its current value when the
 * screen is created and writes back only through its save consumer, so nothing changes until the
 * user saves.
 */
public final class GunfireConfigScreen {
    public static Screen create(Screen parent) {
        var b = ConfigBuilder.create().setParentScreen(parent)
            .setTitle(text("Ardens Illuminated Gunfire"))
            .setSavingRunnable(GunfireConfig.SPEC::save)
            .setShouldListSmoothScroll(true);
        var e = b.entryBuilder();

        var gen = b.getOrCreateCategory(text("General"));
        toggle(gen, e, "Enable gunfire lighting", GunfireConfig.ENABLED, "Changes take effect after saving. These are visual client settings.");
        number(gen, e, "Overall brightness", GunfireConfig.EXPOSURE, 0.0d, 8.0d, "Multiplier for all gunfire lights. Default: 3.0.");
        number(gen, e, "Night visibility", GunfireConfig.NIGHT_VISIBILITY, 0.0d, 1.0d, "Helps lights reveal dark surfaces. Increase for stronger night lighting.");

        var muzzle = b.getOrCreateCategory(text("Muzzle flash"));
        toggle(muzzle, e, "Muzzle flash lighting", GunfireConfig.MUZZLE_ENABLED, "Turn barrel light on or off. TaCZ's visible flash particles are unchanged.");
        number(muzzle, e, "Muzzle brightness", GunfireConfig.MUZZLE_INTENSITY, 0.0d, 64.0d, "Peak brightness of an unsuppressed shot. Default: 8.");
        number(muzzle, e, "Muzzle light range (blocks)", GunfireConfig.MUZZLE_RADIUS, 0.5d, 32.0d, "Light fades smoothly and reaches zero at this distance from the barrel.");
        number(muzzle, e, "Flash duration (seconds)", GunfireConfig.MUZZLE_SECONDS, 0.02d, 0.5d, "How long each muzzle light fades. Default: 0.12 seconds.");

        var suppressed = b.getOrCreateCategory(text("Suppressed shots"));
        number(suppressed, e, "Suppressed brightness", GunfireConfig.SUPPRESSED_INTENSITY, 0d, 64d, "Used only when TaCZ identifies the gun as suppressed. Zero disables suppressed muzzle light.");
        number(suppressed, e, "Suppressed range (blocks)", GunfireConfig.SUPPRESSED_RADIUS, 0.25d, 32d, "Separate light range for suppressed shots.");
        number(suppressed, e, "Suppressed duration (seconds)", GunfireConfig.SUPPRESSED_SECONDS, 0.01d, 0.5d, "Separate flash duration for suppressed shots.");

        var flashHiders = b.getOrCreateCategory(text("Flash hiders"));
        number(flashHiders, e, "Flash-hider brightness", GunfireConfig.FLASH_HIDER_INTENSITY, 0d, 64d, "Reduced muzzle light for flash hiders and identified hybrids. Does not dim bullets.");
        number(flashHiders, e, "Flash-hider range (blocks)", GunfireConfig.FLASH_HIDER_RADIUS, 0.25d, 32d, "Default: 3 blocks. A muzzle brake alone keeps the normal light profile.");
        number(flashHiders, e, "Flash-hider duration (seconds)", GunfireConfig.FLASH_HIDER_SECONDS, 0.01d, 0.5d, "Default: 0.05 seconds. These defaults approximate real effects; devices vary.");

        var overrides = b.getOrCreateCategory(text("Gunpack overrides"));
        ids(overrides, e, "Extra flash-hider attachment IDs", GunfireConfig.FLASH_HIDER_IDS, "For custom attachments without an identifiable flash-hider ID. Use namespace:attachment_id.");
        ids(overrides, e, "Integrally suppressed gun IDs", GunfireConfig.INTEGRAL_GUN_IDS, "For built-in suppressors whose gunpack lacks suppression metadata. Use namespace:gun_id. These settings apply to everyone seen on your screen.");

        var bullets = b.getOrCreateCategory(text("Bullets"));
        toggle(bullets, e, "Bullet lighting", GunfireConfig.BULLET_ENABLED, "Every tracked TaCZ bullet can emit light, with or without a visible tracer.");
        number(bullets, e, "Bullet brightness", GunfireConfig.BULLET_INTENSITY, 0.0d, 64.0d, "Brightness of moving bullet lights. Independent of muzzle brightness.");
        number(bullets, e, "Bullet light range (blocks)", GunfireConfig.BULLET_RADIUS, 0.25d, 16.0d, "A bullet farther than this from a surface does not illuminate it.");
        number(bullets, e, "Removal fade (seconds)", GunfireConfig.BULLET_FADE_SECONDS, 0.0d, 0.25d, "Brief fade at the end of a bullet's flight keeps fast shots visible. Zero disables the fade.");

        var model = b.getOrCreateCategory(text("Gun and hands"));
        toggle(model, e, "Light first-person gun and hands", GunfireConfig.MODEL_LIGHTING, "Adds spatial lighting to the held gun and hands. Other players use normal world-surface lighting.");
        number(model, e, "Gun and hand brightness", GunfireConfig.MODEL_INTENSITY, 0.0d, 4.0d, "Multiplier for first-person model lighting. World brightness is unaffected.");

        var quality = b.getOrCreateCategory(text("Light behavior"));
        number(quality, e, "Distance falloff", GunfireConfig.DISTANCE_FALLOFF, 0.01d, 4.0d, "Smaller values keep light brighter farther from its source, within the same range.");
        toggle(quality, e, "Contact shadows", GunfireConfig.CONTACT_SHADOWS, "Reduce light bleeding behind visible surfaces. Disabling can improve performance.");
        // Integers use a slider rather than number(). Its 1 to 32 bounds mirror the lightsPerTile
        // range in GunfireConfig, and the default comes from the spec so reset matches the config
        // file.
        quality.addEntry(e.startIntSlider(text("Lights per screen area"), GunfireConfig.LIGHTS_PER_TILE.get(), 1, 32)
            .setDefaultValue(GunfireConfig.LIGHTS_PER_TILE.getDefault())
            .setSaveConsumer(GunfireConfig.LIGHTS_PER_TILE::set)
            .setTooltip(text("Limits overlapping lights during heavy gunfire. Lower values save GPU work; the strongest lights are prioritized."))
            .build());
        number(quality, e, "Light selection distance (blocks)", GunfireConfig.MAX_DISTANCE, 32.0d, 512.0d, "Maximum distance from your camera to track visible light contributions. Does not extend individual light range.");
        return b.build();
    }

    /**
     * Every title, label and tooltip in this screen is built here from a plain string.
     */
    private static Component text(String value) { return Component.m_237113_(value); }

    private static void ids(ConfigCategory cat, ConfigEntryBuilder e, String name, ForgeConfigSpec.ConfigValue<List<? extends String>> value, String tip) {
        // Both the current and default lists are copied into new ArrayLists. Edits in the widget
        // touch only these copies until the save consumer passes the edited list to the config
        // value.
        cat.addEntry(e.startStrList(text(name), new ArrayList<>(value.get()))
            .setDefaultValue(new ArrayList<>(value.getDefault()))
            .setSaveConsumer(value::set)
            .setCellErrorSupplier(s -> s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? Optional.empty() : Optional.of(text("Use namespace:id (lowercase).")))
            .setTooltip(text(tip)).build());
    }

    /**
     * A boolean entry with reset-to-default and a tooltip. The config value is written only on
     * save.
     */
    private static void toggle(ConfigCategory cat, ConfigEntryBuilder e, String name, ForgeConfigSpec.BooleanValue value, String tip) {
        cat.addEntry(e.startBooleanToggle(text(name), value.get()).setDefaultValue(value.getDefault())
            .setTooltip(text(tip)).setSaveConsumer(value::set).build());
    }

    /**
     * min and max must equal the defineInRange bounds of the same value, because the field
     * enforces them. Narrower bounds would hide valid settings, and wider ones would accept values
     * outside the spec's range. For example, exposure is 0 to 8 in both places.
     */
    private static void number(ConfigCategory cat, ConfigEntryBuilder e, String name, ForgeConfigSpec.DoubleValue value, double min, double max, String tip) {
        cat.addEntry(e.startDoubleField(text(name), value.get()).setDefaultValue(value.getDefault())
            .setMin(min).setMax(max).setTooltip(text(tip)).setSaveConsumer(value::set).build());
    }

    /**
     * Only the static create method is used, so this class is never instantiated.
     */
    private GunfireConfigScreen() {}
}
