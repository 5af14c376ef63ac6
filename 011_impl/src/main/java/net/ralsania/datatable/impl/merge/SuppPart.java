/*
 * Presents a SUPP member's qualifier columns as a table aligned with the view rows. Each cell goes
 * from the view row to the base row (through baseMap, or unchanged when it is null), then through
 * that column's map to a SUPP row, and finally to that row's QVAL cell. A null map or a -1 at
 * either step yields the column type's default value. Content generation follows the SUPP table.
 */
package net.ralsania.datatable.impl.merge;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A SUPP member as a view: each qualifier cell is looked up through base row
 * maps into the QVAL column of the SUPP member.
 */
final class SuppPart extends AbstractDataTable {

    private final IDataTable supp;
    private final int qvalIdx;
    private final @Nullable IDataBufferNumeric baseMap; // view row → base row
    private final @Nullable IDataBufferNumeric[] maps; // base row → SUPP row
    /**
     * One default value per column, built once from the column type and returned for every
     * unsupplied cell.
     */
    private final IDataValue[] unavailable;
    private final long rowCount;

    SuppPart(String aName,
             long aRowCount,
             IDataTable aSupp,
             int aQvalIdx,
             @Nullable IDataBufferNumeric aBaseMap,
             List<DataTableColumnMeta> aColumns,
             @Nullable IDataBufferNumeric[] aMaps) {

        supp = aSupp;
        qvalIdx = aQvalIdx;
        baseMap = aBaseMap;
        // Cloning the array keeps later changes to the caller's array out of this view; the
        // buffers themselves are shared.
        maps = aMaps.clone();
        rowCount = aRowCount;
        unavailable = new IDataValue[aColumns.size()];
        for (int i = 0; i < unavailable.length; i++) {
            unavailable[i] = DataValueSupport.defaultForType(aColumns.get(i).getType());
        }
        setMetaData(DataTableMeta.builder().name(aName).setColumns(aColumns).rowCount(aRowCount)
                .totalRowCount(aRowCount).build());
    }

    @Override
    protected long sourceContentGeneration() {
        return supp.contentGeneration();
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    /**
     * Columns are checked against the map count, not the metadata.
     */
    private int ensureValidColumn(int aColumn) {
        if (aColumn < 0 || aColumn >= maps.length) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, maps.length));
        }
        return aColumn;
    }

    /** The SUPP row supplying cell (aRow, aColumn), or -1. */
    private long suppRowOf(long aRow, int aColumn) {
        // The row is validated before any map is read.
        ensureValidRow(aRow);
        IDataBufferNumeric map = maps[ensureValidColumn(aColumn)];
        if (map == null) {
            return -1;
        }
        // The buffers are int-indexed, hence the casts; a view row with no base row holds a
        // negative value.
        long baseRow = baseMap == null ? aRow : baseMap.getValueAsLong((int) aRow);
        return baseRow < 0 ? -1 : map.getValueAsLong((int) baseRow);
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return suppRowOf(aRow, aColumn) >= 0;
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return getDataValue(aRow, aColumn).getValue();
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        long suppRow = suppRowOf(aRow, aColumn);
        if (suppRow < 0) {
            // Unsupplied cells return the prebuilt default for the column type.
            return unavailable[aColumn];
        }
        // The supplied value is the SUPP row's QVAL cell.
        return supp.getDataValue(suppRow, qvalIdx);
    }

}
