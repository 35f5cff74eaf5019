// Stand-in for Cloth Config (me.shedaniel.clothconfig2.api.AbstractConfigListEntry): one entry of a config
// screen: label, current value (the host edits it with setValue), default, tooltip, error and save consumer.
package me.shedaniel.clothconfig2.api;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public abstract class AbstractConfigListEntry<T> {
    private final Component fieldName;
    private T value;
    private Consumer<T> saveConsumer;

    protected AbstractConfigListEntry(Component fieldName, T value, T defaultValue, Component[] tooltip,
                                      Consumer<T> saveConsumer) {
        this.fieldName = fieldName;
        this.value = value;
        this.saveConsumer = saveConsumer;
    }

    public Component getFieldName() {
        return fieldName;
    }

    public T getValue() {
        return value;
    }

    /** Host: edits the entry as a user would. */
    public void setValue(T value) {
        this.value = value;
    }

    /** The message shown for an invalid value, empty when the value is valid. */
    public Optional<Component> getError() {
        return Optional.empty();
    }

    /** Hands the current value to the save consumer. */
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
