// Stand-in for Cloth Config (me.shedaniel.clothconfig2.impl.builders.StringListBuilder): builds an editable list
// of strings whose cells are checked by a cell error supplier.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.StringListListEntry;

import net.minecraft.network.chat.Component;

public class StringListBuilder extends FieldBuilder<List<String>, StringListListEntry, StringListBuilder> {
    private Function<String, Optional<Component>> cellErrorSupplier;

    public StringListBuilder(Component fieldName, List<String> value) {
        super(fieldName, value);
    }

    public StringListBuilder setCellErrorSupplier(Function<String, Optional<Component>> cellErrorSupplier) {
        this.cellErrorSupplier = cellErrorSupplier;
        return this;
    }

    @Override
    public StringListListEntry build() {
        return new StringListListEntry(fieldName, value, defaultValue, tooltip, saveConsumer, cellErrorSupplier);
    }
}
