package net.ralsania.datatable.impl;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A table whose values are held column by column, typically in {@link CachedDataTableColumn}s. The row count is that
 * of the first column (of the metadata, without columns).
 */
public class ColumnCachedDataTable extends AbstractDataTable {

    private final IDataTableColumn[] columns;
    private final long rowCount;

    /**
     * @param aMeta the metadata; its columns describe the given columns in order
     * @param aColumns the columns, all with the same number of rows
     */
    public ColumnCachedDataTable(DataTableMeta aMeta, IDataTableColumn... aColumns) {
        columns = aColumns.clone();
        rowCount = columns.length > 0 ? columns[0].getRowCount() : aMeta.getRowCount();
        setMetaData(aMeta);
    }

    /** @return a table with the same columns and format catalog, described by other metadata */
    public IDataTable withMetadata(DataTableMeta aMeta) {
        ColumnCachedDataTable res = new ColumnCachedDataTable(aMeta, columns);
        res.setFormatCatalog(getFormatCatalog());
        return res;
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    @Override
    public IDataTableColumn getColumn(int aColumn) throws IndexOutOfBoundsException {
        if (aColumn < 0 || aColumn >= columns.length) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, columns.length));
        }
        return columns[aColumn];
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return getColumn(aColumn).getValue(ensureValidRow(aRow));
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return getColumn(aColumn).getDataValue(ensureValidRow(aRow));
    }

    @Override
    public boolean isMissingOrNull(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return getColumn(aColumn).isMissingOrNull(ensureValidRow(aRow));
    }

    /** A compressed buffer may know its content (e.g. a single value) without a scan. */
    @Override
    protected ColumnContent computeColumnContent(int aColumn) throws IndexOutOfBoundsException {
        ColumnContent known = getColumn(aColumn) instanceof CachedDataTableColumn c
                ? c.getDataBuffer().knownColumnContent() : null;
        return known != null ? known : super.computeColumnContent(aColumn);
    }
}
