package net.ralsania.datatable.impl.compare;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.compare.ColumnDifference;
import net.ralsania.datatable.compare.ColumnStatus;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

/**
 * A read-only {@link net.ralsania.datatable.IDataTable} that is the <em>result of a comparison</em>.
 * <p>
 * It presents each row difference from the comparison as a single row and exposes
 * the cell values from both table A and table B in one combined row.
 *
 * <h3>Layout of the result row</h3>
 * <pre>
 *  _STATUS, then A/B pairs of the common columns, then columns only in A, then columns only in B
 * </pre>
 * Cells whose source row does not exist on that side return a missing value.
 *
 * <h4>Naming scheme</h4>
 * <ul>
 *   <li><b>COMMON columns:</b> A‑side keeps its <em>original</em> name;
 *       B‑side gets {@code _cmp_b_<index>} and refers to the A‑side name
 *       via {@link #META_COMPARE_PEER}.</li>
 *   <li><b>ONLY_IN_A columns:</b> keep their <em>original</em> name.</li>
 *   <li><b>ONLY_IN_B columns:</b> keep their <em>original</em> name.</li>
 * </ul>
 * Names that are already taken (case-insensitive) get a numeric suffix.
 */
public final class CompareDataTable extends AbstractDataTable {

    /** Metadata key naming the source table ("A" or "B") of a column. */
    public static final String META_COMPARE_SOURCE = "COMPARE_SOURCE";
    /**
     * Metadata key for a column's compare status.
     */
    public static final String META_COMPARE_STATUS = "COMPARE_STATUS";
    /**
     * Metadata key on each B-side common column holding the final name of its A-side partner,
     * which may carry a numeric suffix.
     */
    public static final String META_COMPARE_PEER = "COMPARE_PEER";

    /** Name of the implicit status column. */
    public static final String STATUS_COLUMN = "_STATUS";

    /** Prefix of the renamed B‑side duplicate columns. */
    private static final String SYNTHETIC_B_PREFIX = "_cmp_b_";

    /** Shared missing value returned for cells of absent rows. */
    private static final IDataValue MISSING = new DataValueMissing(MissingValue.MIS);

    // -----------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------

    private final IDataTable tableA;
    private final IDataTable tableB;
    private final CompareResult result;

    /**
     * Maps each column of this table to a source descriptor.
     * <pre>
     * mapping.get(i) = { sourceTable, colIndex }
     *   sourceTable  = 0 → tableA
     *   sourceTable  = 1 → tableB
     *   sourceTable  = −1 → status column
     * </pre>
     */
    private final int[][] columnMapping;

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    /**
     * Builds a comparison result view.
     */
    public CompareDataTable(IDataTable aTableA, IDataTable aTableB, CompareResult aResult) {
        this.tableA = aTableA;
        this.tableB = aTableB;
        this.result = aResult;

        // Kept in step with columns: entry i of mapping describes column i of this table.
        List<int[]> mapping = new ArrayList<>();
        List<DataTableColumnMeta> columns = new ArrayList<>();

        // lower-cased names already in use
        Set<String> takenNames = new HashSet<>();
        // Next index to assign; it is also part of the synthetic B names.
        int colIdx = 0;

        // Status column
        mapping.add(new int[] { -1, -1 });
        columns.add(DataTableColumnMeta.builder().index(colIdx++).name(STATUS_COLUMN).label("Status")
            .type(DataValueType.STRING).build());
        // Reserved first so a source column called "_status" (any case) is renamed, e.g. to
        // "_status_2".
        takenNames.add(nameKey(STATUS_COLUMN));

        // COMMON columns
        for (ColumnDifference cd : aResult.getColumnDifferences()) {
            if (cd.status() != ColumnStatus.COMMON) {
                continue;
            }
            String sourceName = cd.columnName();

            // A‑side – keep original name
            int idxA = aTableA.getColumnIndex(sourceName);
            DataTableColumnMeta cmA = aTableA.getMetaData().getColumn(idxA);
            // The name is checked against every earlier name, so even the A side can get a suffix
            // if an earlier column already took it case-insensitively.
            String name = nextUniqueName(sourceName, takenNames);
            mapping.add(new int[] { 0, idxA });
            columns.add(DataTableColumnMeta.builderFrom(cmA).index(colIdx++).name(name)
                .addMetaData(META_COMPARE_SOURCE, "A").build());
            // Registered right away so later columns in all three groups avoid it.
            takenNames.add(nameKey(name));

            // B‑side – synthetic unique name
            int idxB = aTableB.getColumnIndex(sourceName);
            DataTableColumnMeta cmB = aTableB.getMetaData().getColumn(idxB);
            // colIdx has already moved past the A column, so this is the B column's own index:
            // with only the status column before it, the first common pair is A at 1 and
            // "_cmp_b_2" at 2.
            String syntheticBName = nextUniqueName(SYNTHETIC_B_PREFIX + colIdx, takenNames);
            mapping.add(new int[] { 1, idxB });
            columns.add(DataTableColumnMeta.builderFrom(cmB).index(colIdx++).name(syntheticBName)
                .addMetaData(META_COMPARE_SOURCE, "B").addMetaData(META_COMPARE_PEER, name).build());
            takenNames.add(nameKey(syntheticBName));
        }

        // ONLY_IN_A columns
        for (ColumnDifference cd : aResult.getColumnDifferences()) {
            if (cd.status() != ColumnStatus.ONLY_IN_A) {
                continue;
            }
            int idxA = aTableA.getColumnIndex(cd.columnName());
            DataTableColumnMeta cmA = aTableA.getMetaData().getColumn(idxA);
            String name = nextUniqueName(cd.columnName(), takenNames);
            mapping.add(new int[] { 0, idxA });
            columns.add(DataTableColumnMeta.builderFrom(cmA).index(colIdx++).name(name)
                .addMetaData(META_COMPARE_SOURCE, "A").build());
            takenNames.add(nameKey(name));
        }

        // ONLY_IN_B columns
        for (ColumnDifference cd : aResult.getColumnDifferences()) {
            if (cd.status() != ColumnStatus.ONLY_IN_B) {
                continue;
            }
            int idxB = aTableB.getColumnIndex(cd.columnName());
            DataTableColumnMeta cmB = aTableB.getMetaData().getColumn(idxB);
            String name = nextUniqueName(cd.columnName(), takenNames);
            mapping.add(new int[] { 1, idxB });
            columns.add(DataTableColumnMeta.builderFrom(cmB).index(colIdx++).name(name)
                .addMetaData(META_COMPARE_SOURCE, "B").build());
            takenNames.add(nameKey(name));
        }

        // Column i is described by columnMapping[i]; getDataValue and isSupplied rely on this.
        this.columnMapping = mapping.toArray(new int[0][]);

        String nameA = aTableA.getMetaData().getName();
        String nameB = aTableB.getMetaData().getName();
        // One result row per row difference; the row count and total row count are the same.
        setMetaData(DataTableMeta.builder().name("Compare: " + nameA + " vs " + nameB)
            .label("Comparison of " + nameA + " and " + nameB).rowCount(aResult.getRowDifferences().size())
            .totalRowCount(aResult.getRowDifferences().size()).setColumns(columns).build());
    }

    // -----------------------------------------------------------------------
    // Naming helpers
    // -----------------------------------------------------------------------

    private static String nameKey(String aName) {
        // Locale.ROOT keeps the case folding independent of the default locale.
        return aName.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the preferred name, or the first free of name_2, name_3, ... It does not record the
     * result; the caller must add it to aTaken.
     */
    private static String nextUniqueName(String aPreferred, Set<String> aTaken) {
        if (!aTaken.contains(nameKey(aPreferred))) {
            return aPreferred;
        }
        int suffix = 2;
        while (true) {
            String candidate = aPreferred + "_" + suffix;
            if (!aTaken.contains(nameKey(candidate))) {
                return candidate;
            }
            suffix++;
        }
    }

    // -----------------------------------------------------------------------
    // IDataTable contract
    // -----------------------------------------------------------------------

    @Override
    protected long sourceContentGeneration() {
        // The sum changes whenever either source's generation changes on its own.
        return tableA.contentGeneration() + tableB.contentGeneration();
    }

    @Override
    public long getRowCount() {
        return result.getRowDifferences().size();
    }

    @Override
    public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        // Rows map one to one onto row differences; there is no filter or sort.
        ensureValidRow(aRowIndex);
        return aRowIndex;
    }

    @Override
    public Object getValue(final long aRow, final int aColumn) throws IndexOutOfBoundsException {
        return getDataValue(aRow, aColumn).getValue();
    }

    @Override
    public boolean isSupplied(final long aRow, final int aColumn) throws IndexOutOfBoundsException {
        // This method checks the column range itself; getDataValue only indexes columnMapping.
        ensureValidRow(aRow);
        if (aColumn < 0 || aColumn >= columnMapping.length) {
            throw new IndexOutOfBoundsException("column " + aColumn);
        }
        int[] colMap = columnMapping[aColumn];
        // The status column always has a value.
        if (colMap[0] == -1) {
            return true;
        }

        // The cast cannot overflow: the row count comes from a List size and the row was
        // range-checked above.
        RowDifference rd = result.getRowDifferences().get((int) aRow);
        // A negative source index means the row does not exist on that side, so the cell counts as
        // not supplied.
        long sourceRow = (colMap[0] == 0) ? rd.rowIndexA() : rd.rowIndexB();
        return sourceRow >= 0 && (colMap[0] == 0 ? tableA : tableB).isSupplied(sourceRow, colMap[1]);
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        ensureValidRow(aRow);
        RowDifference rd = result.getRowDifferences().get((int) aRow);
        int[] colMap = columnMapping[aColumn];

        // status column
        if (colMap[0] == -1) {
            // The status enum constant's name, e.g. "MODIFIED".
            return new DataValueString(rd.status().name());
        }

        int tableIndex = colMap[0];
        int srcColumn = colMap[1];

        // A side
        if (tableIndex == 0) {
            // -1 marks a row that exists only in B.
            if (rd.rowIndexA() < 0) {
                return MISSING;
            }
            return tableA.getDataValue(rd.rowIndexA(), srcColumn);
        }

        // B side
        if (rd.rowIndexB() < 0) {
            return MISSING;
        }
        return tableB.getDataValue(rd.rowIndexB(), srcColumn);
    }

    // -----------------------------------------------------------------------
    // Extra compare‑specific accessors
    // -----------------------------------------------------------------------

    /**
     * Returns the underlying {@link CompareResult} that this view was built from.
     *
     * @return the comparison result
     */
    public CompareResult getCompareResult() {
        return result;
    }
}
