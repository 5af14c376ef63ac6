/*
 * Presents a contiguous range of rows and a chosen list of columns of one table as a page with its
 * own zero-based indices. The toView methods map page indices to table indices and the toModel
 * methods map back. Each value getter maps both indices, which throws before the table is touched
 * when an index lies outside the page.
 */
package net.ralsania.datatable.manager.local;

import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.impl.manager.DataTablePageRow;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Implementation of {@link IDataTablePage} for local instances of {@link IDataTable}.
 * The page covers a range of rows and a selection of columns of the table.
 */
public class LocalDataTablePage implements IDataTablePage {
    private final IDataTable table;
    private final long firstRow;
    private final int rowCount;
    /**
     * Page column i shows table column columns[i]. The caller's array is cloned, so later changes
     * to it do not reach the page; null selects every table column in table order.
     */
    private final int[] columns;

    public LocalDataTablePage(final IDataTable aTable, final long aFirstRow, final int aRowCount, final int @Nullable [] aColumns) {
        this.table = aTable;
        this.firstRow = aFirstRow;
        this.rowCount = aRowCount;
        this.columns = aColumns != null ? aColumns.clone() : IntStream.range(0, aTable.getColumnCount()).toArray();
    }

    public long getFirstRow() {
        return firstRow;
    }

    public int getFirstColumn() {
        // Returns the table index held in the first page position, not the smallest one, and 0 for
        // a page without columns.
        return columns.length == 0 ? 0 : columns[0];
    }

    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    public int columnIndexToModel(final int aColumn) throws NoSuchElementException {
        // Linear scan returning the first match. With columns {4, 2}, table column 2 maps to page
        // position 1 and table column 7 throws.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == aColumn) {
                return i;
            }
        }
        throw new NoSuchElementException("Column %d is not contained in page!".formatted(aColumn));
    }

    public int columnIndexToView(final int aColumn) throws NoSuchElementException {
        if (aColumn >= 0 && aColumn < columns.length) {
            return columns[aColumn];
        }
        throw new NoSuchElementException(ExMsgs.indexOutOfBounds("column", aColumn, 0, columns.length));
    }

    public int rowIndexToModel(final long aRow) throws NoSuchElementException {
        // Subtracting in long avoids overflow. Trace with firstRow 100 and rowCount 50: row 130
        // gives 30, while 150 and 99 throw; the int cast is exact because idx is below rowCount.
        final long idx = aRow - firstRow;
        if (idx >= 0L && idx < (long) rowCount) {
            return (int) idx;
        }
        throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
    }

    public long rowIndexToView(final int aRow) throws NoSuchElementException {
        if (aRow >= 0 && aRow < rowCount) {
            // Inverse of rowIndexToModel: with firstRow 100, page row 30 maps to table row 130.
            return firstRow + aRow;
        }
        throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
    }

    public long getRealRowIndex(final int aRowIndex) throws NoSuchElementException {
        final long ridx = rowIndexToView(aRowIndex);

        // The table then maps its own row index to its real row index.
        return table.getRealRowIndex(ridx);
    }

    public IDataTableRow getRow(final int aRowIndex) throws NoSuchElementException {
        // The row object reads its values back through this page, so it shares the page's index
        // checks.
        return new DataTablePageRow(this, aRowIndex);
    }

    @Override
    public @Nullable Object getValue(final int aRowIndex, final int aColumnIndex) throws NoSuchElementException {
        final long ridx = rowIndexToView(aRowIndex);
        final int cidx = columnIndexToView(aColumnIndex);

        return table.getValue(ridx, cidx);
    }

    @Override
    public IDataValue getDataValue(final int aRowIndex, final int aColumnIndex) throws NoSuchElementException {
        final long ridx = rowIndexToView(aRowIndex);
        final int cidx = columnIndexToView(aColumnIndex);

        return table.getDataValue(ridx, cidx);
    }

    public DataValueFormatted getFormattedDataValue(final int aRowIndex, final int aColumnIndex) throws NoSuchElementException {
        final long ridx = rowIndexToView(aRowIndex);
        final int cidx = columnIndexToView(aColumnIndex);

        return table.getFormattedDataValue(ridx, cidx);
    }
}
