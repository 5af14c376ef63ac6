/*
 * Identity view over a table: display and real rows are equal. The row count comes from the table,
 * and both lookups fall back to passing the row through when no table is given.
 */
package net.ralsania.datatable.impl.view;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.view.IDataTableView;

/**
 * Singleton no-op view: same row count as the backing table; maps each row to itself.
 */
public final class NativeOrderView implements IDataTableView {

    public static final NativeOrderView INSTANCE = new NativeOrderView();

    private NativeOrderView() {
    }

    @Override
    public long getRowCount(IDataTable aTable) {
        // A null table counts as zero rows.
        return aTable != null ? aTable.getRowCount() : 0L;
    }

    @Override
    public long getRealRow(IDataTable aTable, long aRow) throws IndexOutOfBoundsException {
        if (aTable == null) {
            // Without a table there is no range, so any value, even negative, is returned
            // unchanged.
            return aRow;
        }
        long rc = getRowCount(aTable);
        if (aRow < 0 || aRow >= rc) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", aRow, 0L, rc));
        }
        return aRow;
    }

    @Override
    public long getDisplayRow(IDataTable aTable, long aRealRow) {
        if (aTable == null) {
            return aRealRow;
        }
        long rc = getRowCount(aTable);
        if (aRealRow < 0 || aRealRow >= rc) {
            // Out-of-range rows give -1 instead of throwing, the same not-found answer the array
            // views use.
            return -1L;
        }
        return aRealRow;
    }
}
