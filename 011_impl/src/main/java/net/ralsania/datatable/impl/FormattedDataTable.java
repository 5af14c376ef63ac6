package net.ralsania.datatable.impl;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * IDataTable wrapper that provides special access to formatted values.
 */
public class FormattedDataTable implements IDataTable {
    /**
     * Every call except the catalog and the formatted-value methods goes straight to this table,
     * so rows, columns, metadata and index mapping always match the wrapped table.
     */
    private final IDataTable table;
    private DataTableValueFormatter formatter;

    /**
     * Creates a new {@link FormattedDataTable} based on the given data table and format catalog.
     *
     * @param aTable source data table to wrap
     * @param aFormatCatalog format catalog to apply
     */
    public FormattedDataTable(IDataTable aTable, @Nullable IFormatCatalog aFormatCatalog) {
        table = aTable;
        // A null catalog is accepted here and passed on to the formatter unchanged.
        formatter = new DataTableValueFormatter(aFormatCatalog);
    }

    /**
     * Changes the format catalog
     *
     * @param aFormatCatalog the new format catalog
     */
    public void setFormatCatalog(@Nullable IFormatCatalog aFormatCatalog) {
        // A new formatter is built rather than updating the current one, so each formatter only
        // ever serves one catalog.
        formatter = new DataTableValueFormatter(aFormatCatalog);
    }

    /**
     * Returns the format catalog of the data table
     *
     * @return the format catalog
     */
    @Override
    public @Nullable IFormatCatalog getFormatCatalog() {
        // This reports the catalog of this wrapper's formatter, not the wrapped table's catalog.
        return formatter.getFormatCatalog();
    }

    /**
     * Returns the metadata of the table
     *
     * @return metadata of the table
     */
    @Override
    public DataTableMeta getMetaData() {
        return table.getMetaData();
    }

    /**
     * Returns the creation timestamp of the table. This value
     * is identical for all instances which contain the same
     * data. Thus for a view of a column the method may return identical values
     * for {@link IDataTable#contentGeneration()} for a table and its view.
     *
     * @return the content generation timestamp of the table.
     */
    @Override
    public long contentGeneration() {
        return table.contentGeneration();
    }

    /**
     * Returns a short-lived access object for the indexed column.
     * If the receiver is a view the column view is returned.
     *
     * @param aColumn the column index
     * @return a read-only data buffer for the column
     * @throws IndexOutOfBoundsException if column index is out of range
     * (aColumn < 0 || aColumn >= this.getColumnCount)
     */
    @Override
    public ColumnContent getColumnContent(int aColumn) throws IndexOutOfBoundsException {
        return table.getColumnContent(aColumn);
    }

    /**
     * Returns the actual number of rows for this view
     *
     * @return number of rows for this view
     */
    @Override
    public long getRowCount() {
        return table.getRowCount();
    }

    /**
     * Returns a value for a row and a column index.
     * If the value was created by data import (such as columns in  DataItems)  null is returned if
     * no value is set for a specific row at a specific column.
     * The value type is irrelevant.
     *
     * @param aRow the row index. The absolute row index is used. The row index
     * can be resolved using {@link #getRealRowIndex(long aRowIndex) }
     * @param aColumn the column index
     * @return the value object if the value is set otherwise null
     * @throws IndexOutOfBoundsException if column or row index is out of range
     * (aRow < 0 || aRow >= this.getRowCount
     * ||aColumn<0||aColumn>=getColumnCount)
     */
    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return table.getValue(aRow, aColumn);
    }

    /**
     * Checks if a value for row and column is set or null otherwise.
     * If the value was created by data import (such as columns in  DataItems)
     * returns false is returned if no value is set for a specific row at a specific column.
     * The value type is irrelevant.
     *
     * @param aRow the row index. The absolute row index is used. The row index
     * can be resolved using {@link #getRealRowIndex(long aRowIndex) }
     * @param aColumn the column index
     * @return true if value is set otherwise false
     * @throws IndexOutOfBoundsException if column or row index is out of range
     * (aRow < 0 || aRow >= this.getRowCount
     * ||aColumn<0||aColumn&gt;=getColumnCount)
     */
    @Override
    public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return table.isSupplied(aRow, aColumn);
    }

    /**
     * Returns a multitype value for the row and column.
     *
     * @param aRow absolute row index
     * @param aColumn the column index
     * @return a DataValue object or null if no value is defined
     */
    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        // This overload delegates unchanged, so this wrapper's catalog plays no part in the value
        // it returns.
        return table.getDataValue(aRow, aColumn);
    }

    /**
     * Returns a multitype value for the row and column.
     *
     * @param aRow absolute row index
     * @param aColumn the column index
     * @return a DataValue object or null if no value is defined
     */
    @Override
    public IDataValue getDataValue(long aRow, int aColumn, boolean aFormatted) {
        // The wrapped table is always asked for the unformatted value. Any formatting therefore
        // comes only from this wrapper's catalog. When aFormatted is false, the raw value is
        // returned as is.
        @Nullable IDataValue theNativeValue = table.getDataValue(aRow, aColumn, false);
        // The column metadata comes from the wrapped table, so the format is looked up by that
        // table's column definition.
        return aFormatted ? formatter.getFormattedValue(table.getMetaData().getColumn(aColumn), theNativeValue)
                : theNativeValue;
    }

    /**
     * Returns a multitype value for the row and column.
     *
     * @param aRow absolute row index
     * @param aColumn the column index
     * @return a DataValue object or null if no value is defined
     */
    @Override
    public DataValueFormatted getFormattedDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        // As in getDataValue, the raw value is read first and formatted only by this wrapper's
        // formatter.
        @Nullable IDataValue theNativeValue = table.getDataValue(aRow, aColumn, false);
        return formatter.getFormattedValue(table.getMetaData().getColumn(aColumn), theNativeValue);
    }

    /**
     * Returns the format at a column index
     *
     * @param aColumn the column index
     * @return the format at the column index
     */
    @Override
    public @Nullable IDataFormat getFormatAt(int aColumn) {
        // The format is resolved through this wrapper's catalog, so it can differ from the wrapped
        // table's own getFormatAt.
        return formatter.getFormatFor(table.getMetaData().getColumn(aColumn));
    }

    /**
     * Returns the data row index which corresponds to the display row index.
     * This is typically the same index as the row index parameter unless sort order
     * or filter has been set.
     *
     * @param aRowIndex the row index for the display
     * @return the real row index
     */
    @Override
    public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        return table.getRealRowIndex(aRowIndex);
    }

    /**
     * Returns the display row index apllicable for the
     * supplied data row. If a row is not visible because of a filter
     * a -1 is returned. This index corresponds to the row index
     * to be used in a view supporting a sort order and filter on
     * a data set.
     * <br><br>
     * To determine the real row index from a display row index use
     * {@link IDataTable#getRealRowIndex(long aRowIndex) }
     *
     * @param aRealRowIndex the real data set index of the row to check
     * @return the display row index or -1 if the row is excluded by a filter
     */
    @Override
    public long getDisplayRowIndex(long aRealRowIndex) {
        return table.getDisplayRowIndex(aRealRowIndex);
    }
}
