package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The coarse type kind of a join column - NUMERIC (the long/double columns) or CHARACTER (the
 * string columns).
 */
public enum ColumnKind {
    NUMERIC("Numeric"),
    CHARACTER("Character");

    private final String text;

    private ColumnKind(final String aText) {
        text = aText;
    }

    /**
     * The display text of the kind.
     *
     * @return General description of this {@link ColumnKind}.
     */
    public String text() {
        return text;
    }

    /**
     * The join kind of a type - null for all other types.
     *
     * @param aType The value type to categorize.
     * @return The {@link ColumnKind}, null for non-join types.
     */
    public static @Nullable ColumnKind of(final DataValueType aType) {
        // Only string, long and double columns can be joined. Other types map to null.
        if (aType == DataValueType.STRING) {
            return CHARACTER;
        }
        if (aType == DataValueType.LONG || aType == DataValueType.DOUBLE) {
            return NUMERIC;
        }
        return null;
    }

    /**
     * Whether the type is of the numeric kind.
     *
     * @param aType Type of a column.
     * @return Whether the type is numeric.
     */
    public static boolean isNumeric(final DataValueType aType) {
        // False for non-join types, since of returns null for them.
        return of(aType) == NUMERIC;
    }
}
