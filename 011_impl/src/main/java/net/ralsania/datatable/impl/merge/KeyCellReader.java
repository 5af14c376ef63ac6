package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.GroupKeyPolicy;

import org.jspecify.annotations.Nullable;

/**
 * Reads the key identity ({@link GroupKeyPolicy#KEEP_MISSING_KEYS}) of one column's cells.
 */
final class KeyCellReader {
    private final IDataTableColumn column;

    private KeyCellReader(IDataTableColumn aColumn) {
        column = aColumn;
    }

    /**
     * One reader per column id, {@code null} where the id is negative (column absent).
     */
    static @Nullable KeyCellReader[] of(IDataTable aTable, int[] aCols) {
        @Nullable KeyCellReader[] res = new KeyCellReader[aCols.length];
        for (int i = 0; i < aCols.length; i++) {
            res[i] = aCols[i] < 0 ? null : new KeyCellReader(aTable.getColumn(aCols[i]));
        }
        return res;
    }

    /** @return the key identity of the cell in the given row */
    Object read(long aRow) {
        return GroupKeyPolicy.KEEP_MISSING_KEYS.keyIdentity(column.getDataValue(aRow));
    }
}
