package net.ralsania.datatable.impl.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Row-aligned tables side by side: row {@code r} of the result is row {@code r} of every part, and the columns are
 * those of the parts in part order. A column name repeated in a later part (e.g. the key columns of an aligned key
 * table) is taken once, from the first part holding it; both must have the same type.
 */
public class MergeDataTable extends AbstractDataTable {

    private final IDataTable[] parts;
    /** Per result column, the part and the column within the part. */
    private final int[] partOf;
    private final int[] columnOf;

    /**
     * @param aBaseMeta the table-level metadata of the result (name, label, ...), null for that of the first part
     * @param aParts the parts, the base table first, all with the same number of rows
     * @throws IllegalArgumentException if there is no part, the parts differ in row count, or a repeated column
     *     differs in type
     */
    public MergeDataTable(@Nullable DataTableMeta aBaseMeta, IDataTable[] aParts) throws IllegalArgumentException {
        if (aParts.length == 0) {
            throw new IllegalArgumentException("No table to merge");
        }
        parts = aParts.clone();
        DataTableMeta base = aBaseMeta != null ? aBaseMeta : parts[0].getMetaData();
        long rows = parts[0].getRowCount();
        List<DataTableColumnMeta> cols = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        Map<String, DataTableColumnMeta> byName = new HashMap<>();
        for (int p = 0; p < parts.length; p++) {
            DataTableMeta pm = parts[p].getMetaData();
            if (parts[p].getRowCount() != rows) {
                throw new IllegalArgumentException("Table %s has %d rows, but %s has %d".formatted(pm.getName(),
                        parts[p].getRowCount(), parts[0].getMetaData().getName(), rows));
            }
            for (int c = 0; c < pm.getColumnCount(); c++) {
                DataTableColumnMeta col = pm.getColumn(c);
                String key = base.isColumnNameCaseSensitive() ? col.getName() : col.getName().toUpperCase(Locale.ROOT);
                DataTableColumnMeta first = byName.putIfAbsent(key, col);
                if (first == null) {
                    cols.add(col.withIndex(cols.size()));
                    sources.add(new int[] { p, c });
                } else if (first.getType() != col.getType()) {
                    throw new IllegalArgumentException("Column %s is %s in one table and %s in %s".formatted(col.getName(),
                            first.getType(), col.getType(), pm.getName()));
                }
            }
        }
        partOf = sources.stream().mapToInt(s -> s[0]).toArray();
        columnOf = sources.stream().mapToInt(s -> s[1]).toArray();
        setMetaData(DataTableMeta.builderFrom(base).setColumns(cols).rowCount(rows)
                .totalRowCount(Math.max(rows, base.getTotalRowCount())).build());
    }

    /** @return the part with the given index (in merge order) */
    public IDataTable part(int aIndex) {
        return parts[aIndex];
    }

    @Override
    protected long sourceContentGeneration() {
        long res = 0L;
        for (IDataTable p : parts) {
            res += p.contentGeneration();
        }
        return res;
    }

    @Override
    public long getRowCount() {
        return parts[0].getRowCount();
    }

    private IDataTable partAt(int aColumn) {
        getMetaData().getColumn(aColumn); // range check
        return parts[partOf[aColumn]];
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return partAt(aColumn).getValue(ensureValidRow(aRow), columnOf[aColumn]);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return partAt(aColumn).getDataValue(ensureValidRow(aRow), columnOf[aColumn]);
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return partAt(aColumn).isSupplied(ensureValidRow(aRow), columnOf[aColumn]);
    }

    @Override
    public boolean isMissingOrNull(long aRow, int aColumn) throws IndexOutOfBoundsException {
        return partAt(aColumn).isMissingOrNull(ensureValidRow(aRow), columnOf[aColumn]);
    }
}
