package net.ralsania.datatable.impl.index;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.index.DataTableIndexFactory;
import net.ralsania.datatable.index.IDataTableIndex;

/**
 * The {@link DataTableIndexFactory} of this module (registered in {@code META-INF/services}), creating
 * {@link DataTableIndex}es.
 */
public final class DefaultDataTableIndexFactory extends DataTableIndexFactory {

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException when the table has no column of a given name
     */
    @Override
    public IDataTableIndex createIndex(IDataTable aTable, boolean aKeepRowOrder, String... aColumnNames) {
        DataTableMeta meta = aTable.getMetaData();
        int[] cols = new int[aColumnNames.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = meta.getColumnIndex(aColumnNames[i]);
            if (cols[i] < 0) {
                throw new IllegalArgumentException("No column " + aColumnNames[i] + " in " + meta.getName());
            }
        }
        return new DataTableIndex(aTable, aKeepRowOrder, cols);
    }
}
