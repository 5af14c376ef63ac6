package net.ralsania.datatable.edit;

import org.jspecify.annotations.Nullable;

/**
 * Sparse metadata edit for a column.
 * A component that is <code>null</code> carries no change.
 */
public record ColumnMetaEdit(@Nullable String newName, @Nullable String newLabel, @Nullable String newDisplayFormat) {

    /**
     * The two-argument form leaves the display format unchanged, because its component is null.
     */
    public ColumnMetaEdit(String newName, String newLabel) {
        this(newName, newLabel, null);
    }

    /** @return <code>true</code> if this edit carries no change at all. */
    public boolean isEmpty() {
        return newName == null && newLabel == null && newDisplayFormat == null;
    }

    /** @return a copy with {@code newDisplayFormat} set. */
    public ColumnMetaEdit withDisplayFormat(String aDisplayFormat) {
        // Name and label are kept. Passing null drops only the display-format change.
        return new ColumnMetaEdit(newName, newLabel, aDisplayFormat);
    }
}
