// Stand-in for Cloth Config (me.shedaniel.clothconfig2.gui.entries.BooleanListEntry): an on/off entry.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

/**
 * This stub has no toggle button, unlike Cloth Config's entry.
 */
public class BooleanListEntry extends AbstractConfigListEntry<Boolean> {
    public BooleanListEntry(Component fieldName, Boolean value, Boolean defaultValue, Component[] tooltip,
                            Consumer<Boolean> saveConsumer) {
        super(fieldName, value, defaultValue, tooltip, saveConsumer);
    }
}
