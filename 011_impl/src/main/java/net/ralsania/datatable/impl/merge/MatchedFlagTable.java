/*
 * Exposes a merge's row map as one read-only boolean column that says, per row, whether that row
 * found a match. The constructor fixes the column metadata (labelled with the qualifier, tagged
 * with the merge kind) and the row count. Each read checks the row and requires column 0, then
 * tests the sign of the map entry.
 */
package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.merge.MergeKind;
import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A one-column boolean view over a row map: {@code true} where the map holds a non-negative value for the row,
 * {@code false} otherwise, and never null.
 */
final class MatchedFlagTable extends AbstractDataTable {
    /**
     * Every read returns one of these two shared instances, so no cell value is allocated.
     */
    private static final IDataValue TRUE = new DataValueBoolean(true);
    private static final IDataValue FALSE = new DataValueBoolean(false);

    /**
     * Entries are looked up on every read rather than copied at construction.
     */
    private final IDataBufferNumeric map;
    /**
     * Taken from the caller and not checked against the map's length here.
     */
    private final long rowCount;

    MatchedFlagTable(String aSourceName, String aColumnName, String aQualifier, MergeKind aKind, long aRowCount,
            IDataBufferNumeric aMap) {
        map = aMap;
        rowCount = aRowCount;
        DataTableColumnMeta cm = DataTableColumnMeta.builder().index(0).name(aColumnName)
                .label("Matched " + aQualifier).type(DataValueType.BOOLEAN)
                .addMetaData("MERGE_KIND", aKind.name())
                .addMetaData("MERGED_SOURCE_COLUMN", "_matched_").build();
        setMetaData(DataTableMeta.builder().name(aSourceName).setColumns(new DataTableColumnMeta[] { cm })
                .rowCount(aRowCount).totalRowCount(aRowCount).build());
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    private void ensureValidCell(long aRow, int aColumn) {
        ensureValidRow(aRow);
        // Only column 0 exists; any other index, negative ones included, throws.
        if (aColumn != 0) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, 1));
        }
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        ensureValidCell(aRow, aColumn);
        // Every in-range cell counts as supplied, because a flag is always computed.
        return true;
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        // Unwraps the shared constant, so this agrees with getDataValue.
        return getDataValue(aRow, aColumn).getValue();
    }

    /**
     * Map entry 3 yields TRUE, 0 also yields TRUE, and -1 yields FALSE.
     */
    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        ensureValidCell(aRow, aColumn);
        // a matched row maps to a non-negative index, an unmatched one to a negative marker
        return map.getValueAsLong((int) aRow) >= 0 ? TRUE : FALSE;
    }
}
