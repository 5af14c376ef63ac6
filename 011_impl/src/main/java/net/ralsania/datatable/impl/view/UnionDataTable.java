package net.ralsania.datatable.impl.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * The rows of several tables one after another (UNION ALL). The columns are matched by name, in order of first
 * appearance; a member without a column, or whose blank column adopts another type ({@link UnionColumnTypes}),
 * contributes the default of the column type ({@code ""} for text, missing otherwise).
 */
public class UnionDataTable extends AbstractDataTable {

    private final IDataTable[] members;
    /** Per member, per union column, the member's column or -1. */
    private final int[][] maps;
    /** Per member, its first row; one more entry holds the total row count. */
    private final long[] starts;

    /**
     * A union named after its first member.
     *
     * @throws IllegalArgumentException if valued members disagree on the type of a column
     */
    public UnionDataTable(List<? extends IDataTable> aMembers) throws IllegalArgumentException {
        this(null, aMembers.toArray(IDataTable[]::new));
    }

    /**
     * @param aName the name of the union, null for that of the first member
     * @throws IllegalArgumentException if valued members disagree on the type of a column
     */
    public UnionDataTable(@Nullable String aName, IDataTable... aMembers) throws IllegalArgumentException {
        members = aMembers.clone();
        starts = new long[members.length + 1];
        List<String> names = new ArrayList<>();
        DataTableMeta.DataTableMetaBuilder mb = DataTableMeta.builder();
        for (int m = 0; m < members.length; m++) {
            DataTableMeta mm = members[m].getMetaData();
            if (m == 0) {
                mb = DataTableMeta.builderFrom(mm).tableURI(null).condition(null).order(null);
            }
            for (int c = 0; c < mm.getColumnCount(); c++) {
                String n = mm.getColumn(c).getName();
                if (names.stream().noneMatch(x -> mm.isColumnNameCaseSensitive() ? x.equals(n) : x.equalsIgnoreCase(n))) {
                    names.add(n);
                }
            }
            starts[m + 1] = starts[m] + members[m].getRowCount();
        }
        maps = new int[members.length][];
        for (int m = 0; m < members.length; m++) {
            DataTableMeta mm = members[m].getMetaData();
            maps[m] = names.stream().mapToInt(mm::getColumnIndex).toArray();
        }
        DataTableColumnMeta[] cols = new DataTableColumnMeta[names.size()];
        for (int u = 0; u < cols.length; u++) {
            switch (UnionColumnTypes.resolve(members, maps, u)) {
                case UnionColumnTypes.Typed t -> cols[u] = t.column().withIndex(u);
                case UnionColumnTypes.Clash c -> throw new IllegalArgumentException(
                        "Column %s is %s in %s but %s in %s".formatted(names.get(u), typeName(c.first(), u),
                                members[c.first()].getMetaData().getName(), typeName(c.other(), u),
                                members[c.other()].getMetaData().getName()));
            }
        }
        long rows = starts[members.length];
        if (aName != null) {
            mb.name(aName);
        }
        setMetaData(mb.columns(cols).rowCount(rows).totalRowCount(rows).build());
    }

    private Object typeName(int aMember, int aColumn) {
        return members[aMember].getMetaData().getColumn(maps[aMember][aColumn]).getType();
    }

    public int memberCount() {
        return members.length;
    }

    public IDataTable member(int aIndex) {
        return members[aIndex];
    }

    /** @return the first row of the member within the union */
    public long memberRowStart(int aIndex) {
        return starts[aIndex];
    }

    /** @return the member holding the row of the union */
    public int memberOf(long aRow) {
        ensureValidRow(aRow);
        int idx = Arrays.binarySearch(starts, aRow);
        // an exact hit may be the start of empty members: the holder is the last member starting there
        if (idx >= 0) {
            while (idx + 1 < members.length && starts[idx + 1] == aRow) {
                idx++;
            }
            return idx;
        }
        return -idx - 2;
    }

    @Override
    protected long sourceContentGeneration() {
        long res = 0L;
        for (IDataTable m : members) {
            res += m.contentGeneration();
        }
        return res;
    }

    @Override
    public long getRowCount() {
        return starts[members.length];
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        DataTableColumnMeta col = getMetaData().getColumn(aColumn);
        int m = memberOf(aRow);
        int mc = maps[m][aColumn];
        return mc < 0 ? DataValueSupport.defaultForType(col.getType()).getValue()
                : members[m].getValue(aRow - starts[m], mc);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        DataTableColumnMeta col = getMetaData().getColumn(aColumn);
        int m = memberOf(aRow);
        int mc = maps[m][aColumn];
        return mc < 0 ? DataValueSupport.defaultForType(col.getType())
                : members[m].getDataValue(aRow - starts[m], mc);
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
        getMetaData().getColumn(aColumn);
        int m = memberOf(aRow);
        int mc = maps[m][aColumn];
        return mc >= 0 && members[m].isSupplied(aRow - starts[m], mc);
    }
}
