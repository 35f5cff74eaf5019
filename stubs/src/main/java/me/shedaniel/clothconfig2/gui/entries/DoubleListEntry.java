// Stand-in for Cloth Config (me.shedaniel.clothconfig2.gui.entries.DoubleListEntry): a number field; a value that
// is not a finite number or lies outside min/max is an error.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.Optional;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class DoubleListEntry extends AbstractConfigListEntry<Double> {
    private final Double min;
    private final Double max;

    public DoubleListEntry(Component fieldName, Double value, Double defaultValue, Component[] tooltip,
                           Consumer<Double> saveConsumer, Double min, Double max) {
        super(fieldName, value, defaultValue, tooltip, saveConsumer);
        this.min = min;
        this.max = max;
    }

    public Optional<Double> getMin() {
        return Optional.ofNullable(min);
    }

    public Optional<Double> getMax() {
        return Optional.ofNullable(max);
    }

    @Override
    public Optional<Component> getError() {
        Double value = getValue();
        // Cloth Config parses typed text and gives translatable errors; this stub checks the
        // Double it holds and returns English literals.
        if (value == null || !Double.isFinite(value)) return Optional.of(Component.m_237113_("Invalid number"));
        if (min != null && value < min) return Optional.of(Component.m_237113_("Value too small: minimum is " + min));
        if (max != null && value > max) return Optional.of(Component.m_237113_("Value too large: maximum is " + max));
        return Optional.empty();
    }
}
