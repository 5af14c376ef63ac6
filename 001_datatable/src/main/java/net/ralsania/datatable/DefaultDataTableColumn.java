package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Default data table column implementation that delegates to the parent table.
 * <p>
 * This class provides read-only access to table column data by forwarding row and value requests to the parent table
 * with the column index.
 * </p>
 */
public class DefaultDataTableColumn extends AbstractDataTableColumn {
    /**
     * The parent table that contains this column.
     */
    private final IDataTable table;

    /**
     * Creates a new default table column.
     *
     * @param aTable the parent table
     * @param aIndex the zero-based column index
     */
    public DefaultDataTableColumn(IDataTable aTable, int aIndex) {
        super(aIndex);

        table = aTable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRowCount() {
        // Every row of the table is a row of this column, so the count is the table's own.
        return table.getRowCount();
    }

    @Override
    public @Nullable Object getValue(long aRow) {
        // No values are held here. Each read goes to the parent with the stored index, so it sees
        // the table's current content.
        return table.getValue(aRow, index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDataValue getDataValue(long aRow) {
        return table.getDataValue(aRow, index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataValueFormatted getFormattedDataValue(long aRow) throws IndexOutOfBoundsException {
        return table.getFormattedDataValue(aRow, index);
    }
}
