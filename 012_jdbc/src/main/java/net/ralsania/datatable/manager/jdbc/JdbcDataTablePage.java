/*
 * Serves one fetched block of rows as a page with two index spaces. A row index is local (0 up to
 * the row count) or real (firstRow plus the local index), and a column index is local (its
 * position in the columns array) or real (the column's index in the table metadata). The
 * ...ToModel methods map real indexes to local ones, and the ...ToView methods map them back.
 * Value accessors take local indexes, check them, and read the rows array; formatting looks up
 * column metadata by the real index. PageRow exposes one local row through the same accessors and
 * adds lookup by column name.
 */
package net.ralsania.datatable.manager.jdbc;

import java.util.NoSuchElementException;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.impl.DataTableValueFormatter;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * One already-fetched page of JDBC rows: the rows for a contiguous range of real row indexes,
 * over a chosen set of columns whose indexes are the real ones; a real column index maps to
 * its local position via {@link #columnIndexToModel(int)}.
 */
public final class JdbcDataTablePage implements IDataTablePage {

    /**
     * One formatter instance is shared by all pages and rows.
     */
    private static final DataTableValueFormatter FORMATTER = new DataTableValueFormatter();

    private final DataTableMeta meta;
    private final long firstRow;
    /**
     * Real column indexes in page order. A position in this array is the local column index used
     * by rows.
     */
    private final int[] columns;
    /**
     * Indexed as rows[localRow][localColumn].
     */
    private final IDataValue[][] rows;

    public JdbcDataTablePage(DataTableMeta aMeta, long aFirstRow, int[] aColumns, IDataValue[][] aRows) {
        this.meta = aMeta;
        this.firstRow = aFirstRow;
        // Cloned, so later changes to the caller's array cannot shift this page's column mapping.
        this.columns = aColumns.clone();
        this.rows = aRows;
    }

    @Override
    public long getFirstRow() {
        return firstRow;
    }

    @Override
    public int getFirstColumn() {
        // An empty page reports 0 as its first column.
        return columns.length > 0 ? columns[0] : 0;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int columnIndexToModel(int aColumn) throws NoSuchElementException {
        // Linear search. With columns {2, 5, 9}, real column 5 maps to local 1, and real column 4
        // throws.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == aColumn) {
                return i;
            }
        }
        throw new NoSuchElementException("Column %d is not contained in page!".formatted(aColumn));
    }

    @Override
    public int columnIndexToView(int aColumn) throws NoSuchElementException {
        // Inverse of columnIndexToModel. With columns {2, 5, 9}, local 1 maps back to real 5.
        if (aColumn < 0 || aColumn >= columns.length) {
            throw new NoSuchElementException("Column %d is not contained in page!".formatted(aColumn));
        }
        return columns[aColumn];
    }

    @Override
    public int rowIndexToModel(long aRow) throws NoSuchElementException {
        // With firstRow 100 and 3 rows, real row 102 gives local 2, while rows 103 and 99 throw.
        // The range check comes before the narrowing cast, so the cast always fits an int.
        long idx = aRow - firstRow;
        if (idx < 0 || idx >= rows.length) {
            throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
        }
        return (int) idx;
    }

    @Override
    public long rowIndexToView(int aRow) throws NoSuchElementException {
        checkRow(aRow);
        // With firstRow 100, local row 2 gives real row 102.
        return firstRow + aRow;
    }

    @Override
    public long getRealRowIndex(int aRowIndex) throws NoSuchElementException {
        // For these pages the view index and the real index are the same value.
        return rowIndexToView(aRowIndex);
    }

    @Override
    public IDataTableRow getRow(int aRowIndex) throws NoSuchElementException {
        checkRow(aRowIndex);
        return new PageRow(aRowIndex);
    }

    @Override
    public @Nullable Object getValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
        return getDataValue(aRowIndex, aColumnIndex).getValue();
    }

    @Override
    public IDataValue getDataValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
        checkRow(aRowIndex);
        // The column is checked here, before getFormattedDataValue indexes columns with the same
        // value.
        if (aColumnIndex < 0 || aColumnIndex >= columns.length) {
            throw new NoSuchElementException("Column %d is not contained in page!".formatted(aColumnIndex));
        }
        return rows[aRowIndex][aColumnIndex];
    }

    @Override
    public DataValueFormatted getFormattedDataValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException {
        IDataValue v = getDataValue(aRowIndex, aColumnIndex);
        // getDataValue has already rejected an out-of-range column, so this index is in range. The
        // metadata is looked up by the real index, not the local one.
        DataTableColumnMeta cm = meta.getColumn(columns[aColumnIndex]);
        return FORMATTER.getFormattedValue(cm, v);
    }

    private void checkRow(int aRow) {
        if (aRow < 0 || aRow >= rows.length) {
            throw new NoSuchElementException("Row %d is not contained in page!".formatted(aRow));
        }
    }

    /** A single view onto one row of this page (values over the page's own column set). */
    private final class PageRow implements IDataTableRow {

        private final int row;

        /**
         * The row is not checked here. getRow checks it before creating a PageRow, and each
         * accessor checks it again through the page.
         */
        PageRow(int aRow) {
            this.row = aRow;
        }

        @Override
        public long getIndex() {
            // Both index methods return the absolute position firstRow + row.
            return firstRow + row;
        }

        @Override
        public long getRealRowIndex() {
            return firstRow + row;
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public @Nullable Object getValue(int aColumn) {
            // Column arguments are local indexes and go through the page's range checks.
            return JdbcDataTablePage.this.getDataValue(row, aColumn).getValue();
        }

        @Override
        public IDataValue getDataValue(int aColumn) {
            return JdbcDataTablePage.this.getDataValue(row, aColumn);
        }

        @Override
        public DataValueFormatted getFormattedDataValue(int aColumn) {
            return JdbcDataTablePage.this.getFormattedDataValue(row, aColumn);
        }

        @Override
        public @Nullable Object getValue(String aColumn) {
            // A name resolves to a real index through the table metadata and then to a local
            // index. A column the page does not hold raises NoSuchElementException.
            return getValue(columnIndexToModel(meta.getColumnIndex(aColumn)));
        }

        @Override
        public IDataValue getDataValue(String aColumn) {
            return getDataValue(columnIndexToModel(meta.getColumnIndex(aColumn)));
        }

        @Override
        public DataValueFormatted getFormattedDataValue(String aColumn) {
            return getFormattedDataValue(columnIndexToModel(meta.getColumnIndex(aColumn)));
        }
    }
}
