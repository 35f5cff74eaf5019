// Stand-in for Cloth Config (me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder): builds an on/off entry.
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;

import net.minecraft.network.chat.Component;

public class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanListEntry, BooleanToggleBuilder> {
    public BooleanToggleBuilder(Component fieldName, boolean value) {
        super(fieldName, value);
    }

    @Override
    public BooleanListEntry build() {
        // This stub has no yes/no text supplier, which Cloth Config's toggle builder offers.
        return new BooleanListEntry(fieldName, value, defaultValue, tooltip, saveConsumer);
    }
}
