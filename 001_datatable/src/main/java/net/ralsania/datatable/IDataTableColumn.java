package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Access to the values of one column.
 */
public interface IDataTableColumn {

    /** @return the number of rows */
    long getRowCount();

    /** @return the native value of the row */
    @Nullable Object getValue(long aRow) throws IndexOutOfBoundsException;

    /** @return the value of the row as {@link IDataValue} */
    IDataValue getDataValue(long aRow) throws IndexOutOfBoundsException;

    /** @return the value of the row with its formatted text */
    DataValueFormatted getFormattedDataValue(long aRow) throws IndexOutOfBoundsException;

    /** @return whether the value of the row is null, missing or invalid */
    default boolean isMissingOrNull(long aRow) throws IndexOutOfBoundsException {
        IDataValue v = getDataValue(aRow);
        return v.isMissingOrInvalid() || DataValueSupport.getMissingValue(v) != null;
    }
}
