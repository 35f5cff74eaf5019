// Stand-in for Cloth Config (me.shedaniel.clothconfig2.impl.builders.DoubleFieldBuilder): builds a number field
// with optional bounds.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.DoubleListEntry;

import net.minecraft.network.chat.Component;

public class DoubleFieldBuilder extends FieldBuilder<Double, DoubleListEntry, DoubleFieldBuilder> {
    /**
     * Null means no bound; Cloth Config's builder also has removeMin and removeMax, which this
     * stub does not.
     */
    private Double min;
    private Double max;

    public DoubleFieldBuilder(Component fieldName, double value) {
        super(fieldName, value);
    }

    public DoubleFieldBuilder setMin(double min) {
        this.min = min;
        return this;
    }

    public DoubleFieldBuilder setMax(double max) {
        this.max = max;
        return this;
    }

    @Override
    public DoubleListEntry build() {
        return new DoubleListEntry(fieldName, value, defaultValue, tooltip, saveConsumer, min, max);
    }
}
