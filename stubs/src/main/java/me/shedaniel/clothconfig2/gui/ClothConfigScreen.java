// Stand-in for Cloth Config (me.shedaniel.clothconfig2.gui.ClothConfigScreen): the built config screen. The host
// lists categories and entries, edits values, reads errors and saves: save() hands every entry's value to its
// save consumer and then runs the saving runnable, only when no entry has an error.
package me.shedaniel.clothconfig2.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClothConfigScreen extends Screen {
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    public ClothConfigScreen(Screen parent, Component title, List<ConfigCategory> categories, Runnable savingRunnable,
                             boolean smoothScroll) {
        super(title);
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public List<String> getCategoryNames() {
        List<String> names = new ArrayList<>();
        for (ConfigCategory category : categories) names.add(category.getCategoryKey().getString());
        return names;
    }

    /** The entry with the given label in any category, or null. */
    public AbstractConfigListEntry<?> getEntry(String label) {
        for (ConfigCategory category : categories) {
            AbstractConfigListEntry<?> entry = category.getEntry(label);
            if (entry != null) return entry;
        }
        return null;
    }

    /** Errors of all entries, in screen order. */
    public List<Component> getErrors() {
        List<Component> errors = new ArrayList<>();
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                Optional<Component> error = entry.getError();
                error.ifPresent(errors::add);
            }
        }
        return errors;
    }

    /** The save button: returns false, saving nothing, while any entry has an error. */
    public boolean save() {
        if (!getErrors().isEmpty()) return false;
        for (ConfigCategory category : categories) {
            for (AbstractConfigListEntry<?> entry : category.getEntries()) entry.save();
        }
        if (savingRunnable != null) savingRunnable.run();
        return true;
    }
}
