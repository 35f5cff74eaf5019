// Stand-in for Cloth Config (me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry): an integer slider between
// min and max; a value outside them is an error.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class IntegerSliderEntry extends AbstractConfigListEntry<Integer> {
    private final int min;
    private final int max;

    public IntegerSliderEntry(Component fieldName, Integer value, Integer defaultValue, Component[] tooltip,
                              Consumer<Integer> saveConsumer, int min, int max) {
        super(fieldName, value, defaultValue, tooltip, saveConsumer);
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    @Override
    public Optional<Component> getError() {
        Integer value = getValue();
        if (value == null) return Optional.of(Component.m_237113_("Invalid number"));
        // Cloth Config's slider keeps the value within min and max; this stub keeps whatever value
        // the host sets, so these checks can fail.
        if (value < min) return Optional.of(Component.m_237113_("Value too small: minimum is " + min));
        if (value > max) return Optional.of(Component.m_237113_("Value too large: maximum is " + max));
        return Optional.empty();
    }
}
