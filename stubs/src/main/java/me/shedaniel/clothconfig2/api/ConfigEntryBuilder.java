// Stand-in for Cloth Config (me.shedaniel.clothconfig2.api.ConfigEntryBuilder): starts the builders of entries.
package me.shedaniel.clothconfig2.api;

import java.util.List;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.DoubleFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringListBuilder;

import net.minecraft.network.chat.Component;

/**
 * Cloth Config's ConfigEntryBuilder is an interface you get from create(); this stub is a plain
 * class made with new.
 */
public class ConfigEntryBuilder {
    public BooleanToggleBuilder startBooleanToggle(Component fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public DoubleFieldBuilder startDoubleField(Component fieldName, double value) {
        return new DoubleFieldBuilder(fieldName, value);
    }

    public IntSliderBuilder startIntSlider(Component fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    public StringListBuilder startStrList(Component fieldName, List<String> value) {
        return new StringListBuilder(fieldName, value);
    }
}
