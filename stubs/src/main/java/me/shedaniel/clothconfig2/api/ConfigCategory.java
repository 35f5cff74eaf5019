// Stand-in for Cloth Config (me.shedaniel.clothconfig2.api.ConfigCategory): a named tab of a config screen
// holding its entries in the order added.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ConfigCategory {
    private final Component categoryKey;
    private final List<AbstractConfigListEntry<?>> entries = new ArrayList<>();

    public ConfigCategory(Component categoryKey) {
        this.categoryKey = categoryKey;
    }

    public Component getCategoryKey() {
        return categoryKey;
    }

    public ConfigCategory addEntry(AbstractConfigListEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public List<AbstractConfigListEntry<?>> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /** Host: the entry whose label reads as given, or null. */
    public AbstractConfigListEntry<?> getEntry(String label) {
        for (AbstractConfigListEntry<?> entry : entries) {
            if (entry.getFieldName().getString().equals(label)) return entry;
        }
        return null;
    }
}
