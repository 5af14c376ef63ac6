/*
 * Gives row-wise access to a table by forwarding each call to that table with a fixed row index.
 * Values are read live from the table on every call, and a row object costs little to create.
 * Lookups by name go through the table's column index or through the table's own name-based
 * methods.
 */
package net.ralsania.datatable;

import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Row view over an {@link IDataTable}: every accessor reads the table at the stored row, so it holds no values.
 */
@AllArgsConstructor
public class DefaultDataTableRow implements IDataTableRow {

    private final IDataTable table;
    /**
     * This is the display row index as given. getRealRowIndex maps it through the table, which
     * returns it unchanged by default.
     */
    private final long row;

    @Override
    public long getIndex() {
        return row;
    }

    @Override
    public long getRealRowIndex() {
        return table.getRealRowIndex(row);
    }

    @Override
    public int getColumnCount() {
        return table.getColumnCount();
    }

    @Override
    public @Nullable Object getValue(int aColumn) throws IndexOutOfBoundsException {
        return table.getValue(row, aColumn);
    }

    @Override
    public @Nullable Object getValue(String aColumn) throws NoSuchElementException {
        // Resolves the name with the table's own lookup, which by default follows the metadata's
        // case sensitivity. A negative index means the column is absent, so the exception is
        // thrown here instead of passing -1 to getValue.
        int idx = table.getColumnIndex(aColumn);
        if (idx < 0) {
            throw new NoSuchElementException("Column " + aColumn + " not found!"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return table.getValue(row, idx);
    }

    @Override
    public IDataValue getDataValue(int aColumn) throws IndexOutOfBoundsException {
        return table.getDataValue(row, aColumn);
    }

    @Override
    public IDataValue getDataValue(String aColumn) throws NoSuchElementException {
        return table.getDataValue(row, aColumn);
    }

    @Override
    public DataValueFormatted getFormattedDataValue(int aColumn) throws IndexOutOfBoundsException {
        return table.getFormattedDataValue(row, aColumn);
    }

    @Override
    public DataValueFormatted getFormattedDataValue(String aColumn) throws NoSuchElementException {
        return table.getFormattedDataValue(row, aColumn);
    }
}
