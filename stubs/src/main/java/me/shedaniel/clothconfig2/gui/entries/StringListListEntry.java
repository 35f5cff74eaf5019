// Stand-in for Cloth Config (me.shedaniel.clothconfig2.gui.entries.StringListListEntry): an editable list of
// strings; the first cell the cell error supplier rejects gives the entry's error.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;

import net.minecraft.network.chat.Component;

public class StringListListEntry extends AbstractConfigListEntry<List<String>> {
    private final Function<String, Optional<Component>> cellErrorSupplier;

    public StringListListEntry(Component fieldName, List<String> value, List<String> defaultValue, Component[] tooltip,
                               Consumer<List<String>> saveConsumer,
                               Function<String, Optional<Component>> cellErrorSupplier) {
        super(fieldName, value == null ? new ArrayList<>() : new ArrayList<>(value), defaultValue, tooltip,
                saveConsumer);
        this.cellErrorSupplier = cellErrorSupplier;
    }

    /** Host: replaces the list's cells. */
    @Override
    public void setValue(List<String> value) {
        super.setValue(new ArrayList<>(value));
    }

    /** Host: adds a cell. */
    public void addCell(String cell) {
        List<String> cells = new ArrayList<>(getValue());
        cells.add(cell);
        super.setValue(cells);
    }

    /** The cell's own error, empty when it is accepted. */
    public Optional<Component> getCellError(String cell) {
        return cellErrorSupplier == null ? Optional.empty() : cellErrorSupplier.apply(cell);
    }

    @Override
    public Optional<Component> getError() {
        for (String cell : getValue()) {
            Optional<Component> error = getCellError(cell);
            if (error.isPresent()) return error;
        }
        return Optional.empty();
    }
}
