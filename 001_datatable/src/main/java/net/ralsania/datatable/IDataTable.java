package net.ralsania.datatable;

import java.util.NoSuchElementException;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * A table of values: metadata, row count and the value of each cell; everything else has a default built on these
 * three. The defaults call each other only downwards ({@code getDataValue(r, c, true)} →
 * {@link #getFormattedDataValue(long, int)} → {@link #getDataValue(long, int)} → {@link #getValue(long, int)}).
 */
public interface IDataTable {

    /** @return the metadata of the table */
    DataTableMeta getMetaData();

    /** @return the number of rows */
    long getRowCount();

    /**
     * @return the native value of the cell (String, Double, Long, Boolean, {@link MissingValue}, ...) or null
     * @throws IndexOutOfBoundsException if row or column is out of range
     */
    @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException;

    /** @return a counter that changes whenever the content changes; 0 for a table that never changes */
    default long contentGeneration() {
        return 0L;
    }

    /** @return fill and uniformity of the column (scanned) */
    default ColumnContent getColumnContent(int aColumn) throws IndexOutOfBoundsException {
        return ColumnContentScan.scan(this, aColumn);
    }

    /** @return the catalog the formats of the columns come from; none by default */
    default @Nullable IFormatCatalog getFormatCatalog() {
        return null;
    }

    /** @return the format of the column from {@link #getFormatCatalog()}, or null */
    default @Nullable IDataFormat getFormatAt(int aColumn) {
        IFormatCatalog catalog = getFormatCatalog();
        return catalog == null ? null : catalog.getFormatFor(getMetaData().getColumn(aColumn));
    }

    default int getColumnCount() {
        return getMetaData().getColumnCount();
    }

    /** @return the index of the column, negative when absent */
    default int getColumnIndex(String aName) {
        return getMetaData().getColumnIndex(aName);
    }

    default IDataTableColumn getColumn(int aColumn) throws IndexOutOfBoundsException {
        int cols = getColumnCount();
        if (aColumn < 0 || aColumn >= cols) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, cols)); //$NON-NLS-1$
        }
        return new DefaultDataTableColumn(this, aColumn);
    }

    default IDataTableColumn getColumn(String aName) throws NoSuchElementException {
        return getColumn(indexOf(aName));
    }

    /** @return the cell as {@link IDataValue} of the column's type */
    default IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return DataValueSupport.getAsDataValue(getValue(aRow, aColumn), getMetaData().getColumn(aColumn).getType());
    }

    /** @return the formatted value when {@code aFormatted}, else the native one */
    default IDataValue getDataValue(long aRow, int aColumn, boolean aFormatted) throws IndexOutOfBoundsException {
        return aFormatted ? getFormattedDataValue(aRow, aColumn) : getDataValue(aRow, aColumn);
    }

    default IDataValue getDataValue(long aRow, String aColumn) throws NoSuchElementException {
        return getDataValue(aRow, indexOf(aColumn));
    }

    /** @return the cell with its text in the column's format ({@link ToStringFormat} when there is none) */
    default DataValueFormatted getFormattedDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        IDataValue value = getDataValue(aRow, aColumn);
        IDataFormat format = getFormatAt(aColumn);
        return new DataValueFormatted(value, (format != null ? format : ToStringFormat.INSTANCE).getFormatted(value));
    }

    default DataValueFormatted getFormattedDataValue(long aRow, String aColumn) throws NoSuchElementException {
        return getFormattedDataValue(aRow, indexOf(aColumn));
    }

    /** @return whether the cell holds a value (is not null) */
    default boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return getValue(aRow, aColumn) != null;
    }

    /** @return whether the cell is null, a {@link MissingValue}, a NaN or a missing/invalid {@link IDataValue} */
    default boolean isMissingOrNull(long aRow, int aColumn) throws IndexOutOfBoundsException {
        Object v = getValue(aRow, aColumn);
        return v == null || v instanceof MissingValue || (v instanceof Double d && d.isNaN())
                || (v instanceof Float f && f.isNaN()) || (v instanceof IDataValue dv && dv.isMissingOrInvalid());
    }

    /** @return whether the cell is missing ({@link #isMissingOrNull}) or a zero-length string */
    default boolean isEmptyOrMissing(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return isMissingOrNull(aRow, aColumn) || (getValue(aRow, aColumn) instanceof String s && s.isEmpty());
    }

    /** @return the real (data) row of a display row; the identity by default */
    default long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        return aRowIndex;
    }

    /** @return the display row of a real row, -1 when it is not shown; the identity by default */
    default long getDisplayRowIndex(long aRealRowIndex) {
        return aRealRowIndex;
    }

    default IDataTableRow getRow(long aRow) {
        return new DefaultDataTableRow(this, aRow);
    }

    default Stream<IDataTableRow> getRows() {
        return LongStream.range(0, getRowCount()).mapToObj(this::getRow);
    }

    private int indexOf(String aColumn) {
        int idx = getColumnIndex(aColumn);
        if (idx < 0) {
            throw new NoSuchElementException("Column " + aColumn + " not found in table " + getMetaData().getName() + "!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return idx;
    }
}
