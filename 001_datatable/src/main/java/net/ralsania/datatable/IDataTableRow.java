package net.ralsania.datatable;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Access to the values of one row.
 */
public interface IDataTableRow {

    /** @return the (display) index of the row */
    long getIndex();

    /** @return the index of the row in the underlying data */
    long getRealRowIndex();

    /** @return the number of columns */
    int getColumnCount();

    @Nullable Object getValue(int aColumn) throws IndexOutOfBoundsException;

    @Nullable Object getValue(String aColumn) throws NoSuchElementException;

    IDataValue getDataValue(int aColumn) throws IndexOutOfBoundsException;

    IDataValue getDataValue(String aColumn) throws NoSuchElementException;

    DataValueFormatted getFormattedDataValue(int aColumn) throws IndexOutOfBoundsException;

    DataValueFormatted getFormattedDataValue(String aColumn) throws NoSuchElementException;

    /** @return the native values of the columns, in the given order */
    default Stream<@Nullable Object> getValues(int... aColumns) {
        return Arrays.stream(aColumns).mapToObj(this::getValue);
    }
}
