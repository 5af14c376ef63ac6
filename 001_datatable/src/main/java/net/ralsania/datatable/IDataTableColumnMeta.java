package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of one column.
 */
public interface IDataTableColumnMeta {

    /** @return the column name */
    String getName();

    /** @return the column label */
    @Nullable String getLabel();

    /** @return the value type of the column */
    DataValueType getType();

    /** @return the zero-based position of the column */
    int getIndex();

    /** @return the length of the column (e.g. bytes of a text column) */
    int getLength();

    /** @return the name of the display format */
    @Nullable String getDisplayFormat();

    /** @return the type name in the source (e.g. a SQL type) */
    @Nullable String getNativeType();
}
