package net.ralsania.datatable.edit;

import org.jspecify.annotations.Nullable;

/**
 * Notification that the {@link EditLayer} changed. {@code row} and {@code columnName} identify the
 * touched row/column; {@code columnName} may be <code>null</code>.
 */
public record EditLayerEvent(EditLayer source, EditLayerEvent.Type type, long row, @Nullable String columnName) {

    /**
     * Kind of change in the event. A new constant breaks any exhaustive switch over this enum that
     * has no default branch.
     */
    public enum Type {
        /** A cell edit was set. */
        CELL_EDIT_SET,
        CELL_EDIT_CLEARED,
        ROW_DELETED,
        ROW_UNDELETED,
        ROW_ADDED,
        ROW_ADD_REMOVED,
        /** Column metadata changed. */
        COLUMN_META_CHANGED,
        /** A synthetic column was added. */
        COLUMN_ADDED,
        /** A synthetic column was removed. */
        COLUMN_ADD_REMOVED,
        /** The whole layer was cleared. */
        CLEARED_ALL
    }
}
