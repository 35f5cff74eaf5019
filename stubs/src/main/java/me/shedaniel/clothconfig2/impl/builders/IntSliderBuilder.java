// Stand-in for Cloth Config (me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder): builds an integer slider.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.IntegerSliderEntry;

import net.minecraft.network.chat.Component;

public class IntSliderBuilder extends FieldBuilder<Integer, IntegerSliderEntry, IntSliderBuilder> {
    /**
     * Bounds are fixed when the builder is made; Cloth Config's builder also has setMin, setMax
     * and a text getter.
     */
    private final int min;
    private final int max;

    public IntSliderBuilder(Component fieldName, int value, int min, int max) {
        super(fieldName, value);
        this.min = min;
        this.max = max;
    }

    @Override
    public IntegerSliderEntry build() {
        return new IntegerSliderEntry(fieldName, value, defaultValue, tooltip, saveConsumer, min, max);
    }
}
