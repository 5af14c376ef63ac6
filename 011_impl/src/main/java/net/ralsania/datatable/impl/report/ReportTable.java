package net.ralsania.datatable.impl.report;

import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Data table view over a validation report: one row per finding occurrence, carrying the member and finding
 * context plus the shown variables and their values.
 *
 * <h2>Columns (16)</h2>
 * <ul>
 *   <li>{@code domain}, {@code fileName} — the member the finding belongs to;</li>
 *   <li>{@code source}, {@code ruleId}, {@code severity}, {@code kind}, {@code rule_type}, {@code scope},
 *       {@code executability}, {@code message};</li>
 *   <li>{@code row_index} — the occurrence's row index, {@code -1} for a finding without rows;</li>
 *   <li>{@code location_variables}, {@code variables} — the location's variable names and the shown variable names;</li>
 *   <li>{@code values} — the shown variables' values of the occurrence, joined by {@code ", "};</li>
 *   <li>{@code named_columns};</li>
 *   <li>{@code _finding_id} — a running id, one per table row.</li>
 * </ul>
 * Absent string values are reported as {@link MissingValue#NA}.
 *
 * <p>Immutable; built by {@link ReportTableBuilder}.
 */
public final class ReportTable
extends AbstractDataTable
{
    /**
     * COLUMN_NAMES, the indices in createMeta and the cases in getValue must all keep this same
     * order. COLUMN_COUNT sizes the column array and bounds the column index.
     */
    public static final int COLUMN_COUNT = 16;
    static final String[] COLUMN_NAMES  = {
        "domain", "fileName", "source", "ruleId", "severity", "kind", "rule_type", "scope", "executability",
        "message", "row_index",
        "location_variables", "variables", "values", "named_columns",
        "_finding_id"
    };

    private final List<Row> rows;

    ReportTable(@Nullable String aTableName, List<Row> aRows)
    {
        // List.copyOf gives an unmodifiable list, and a null row throws NullPointerException here.
        // The row count cannot change after construction.
        this.rows = List.copyOf(aRows);
        // The table holds every row, so rowCount and totalRowCount are the same value.
        setMetaData(createMeta(aTableName, rows.size()));
    }

    private static DataTableMeta createMeta(@Nullable String aTableName, int aRowCount)
    {
        DataTableColumnMeta[] cols = new DataTableColumnMeta[COLUMN_COUNT];
        cols[0]  = column(0,  "domain", DataValueType.STRING, "Data set");
        cols[1]  = column(1,  "fileName", DataValueType.STRING, "File");
        cols[2]  = column(2,  "source", DataValueType.STRING, "Source");
        cols[3]  = column(3,  "ruleId", DataValueType.STRING, "Rule Id");
        cols[4]  = column(4,  "severity", DataValueType.STRING, "Severity");
        cols[5]  = column(5,  "kind", DataValueType.STRING, "Kind");
        cols[6]  = column(6,  "rule_type", DataValueType.STRING, "Rule Type");
        cols[7]  = column(7,  "scope", DataValueType.STRING, "Scope");
        cols[8]  = column(8,  "executability", DataValueType.STRING, "Executability");
        cols[9]  = column(9,  "message", DataValueType.STRING, "Message");
        cols[10] = column(10, "row_index", DataValueType.LONG, "Row");
        cols[11] = column(11, "location_variables", DataValueType.STRING, "Location");
        cols[12] = column(12, "variables", DataValueType.STRING, "Variables");
        cols[13] = column(13, "values", DataValueType.STRING, "Values");
        cols[14] = column(14, "named_columns", DataValueType.STRING, "Columns (name only)");
        cols[15] = column(15, "_finding_id", DataValueType.LONG, "Finding Id");
        // A null or blank name gives "Report". A name "x" gives "Report(x)".
        String name = (aTableName != null && !aTableName.isBlank())
                      ? "Report(" + aTableName + ")"
                      : "Report";
        return DataTableMeta.builder()
                            .name(name).label(name)
                            .columns(cols)
                            .rowCount(aRowCount)
                            .totalRowCount(aRowCount)
                            .build();
    }

    private static DataTableColumnMeta column(int aIndex, String aName, DataValueType aType, String aLabel)
    {
        return DataTableColumnMeta.builder().index(aIndex).name(aName).label(aLabel).type(aType).build();
    }

    @Override public long getRowCount() { return rows.size(); }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn)
    throws IndexOutOfBoundsException
    {
        int r = (int) ensureValidRow(aRow);
        Row row = rows.get(r);
        return switch (aColumn) {
            case 0  -> nullToMissing(row.domain);
            case 1  -> nullToMissing(row.fileName);
            case 2  -> nullToMissing(row.source);
            case 3  -> nullToMissing(row.ruleId);
            case 4  -> nullToMissing(row.severity);
            case 5  -> nullToMissing(row.kind);
            case 6  -> nullToMissing(row.ruleType);
            case 7  -> nullToMissing(row.scope);
            case 8  -> nullToMissing(row.executability);
            case 9  -> nullToMissing(row.message);
            // row_index is a LONG column, so the int is widened. It is -1 for a finding without
            // rows.
            case 10 -> (long) row.rowIndex;
            case 11 -> nullToMissing(joinVariableNames(row.locationVariables));
            // If the variables are null, the names are null too, and the cell reads NA.
            case 12 -> nullToMissing(joinVariableNames(row.variables != null ? row.variables.names() : null));
            case 13 -> nullToMissing(joinVariableValues(row.slab, row.slabPos, row.variables));
            case 14 -> nullToMissing(joinVariableNames(row.namedColumns));
            case 15 -> row.findingId;
            // Valid columns are 0 to COLUMN_COUNT - 1.
            default -> throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, COLUMN_COUNT));
        };
    }

    /**
     * Used only for the string columns. The two numeric columns are never missing.
     */
    private static Object nullToMissing(@Nullable String aValue)
    {
        return aValue != null ? aValue : MissingValue.NA;
    }

    // Encodes the names as one list cell; null when there are none.
    private static @Nullable String joinVariableNames(@Nullable List<String> aNames)
    {
        // An empty list is treated like null, so the cell reads NA and not an encoded empty list.
        if (aNames == null || aNames.isEmpty()) {
            return null;
        }
        return ListCellEncoding.join(aNames);
    }

    // The shown variables' values at slab position aPos, joined by ", " in variable order; null values are left
    // empty. Returns null when there is no slab, no position, no variable, or no value at all.
    private static @Nullable String joinVariableValues(
        @Nullable RowFindingSlab aSlab, int aPos, @Nullable ShownVariables aVariables)
    {
        // A rowless finding has a null slab and position -1, so its values cell reads NA.
        if (aSlab == null || aPos < 0 || aVariables == null || aVariables.size() == 0) {
            return null;
        }
        boolean anyValue = false;
        StringBuilder sb = new StringBuilder();
        // The separator is appended even before a null value, so each value stays at its
        // variable's position. For example, values "a", null, "c" give "a, , c".
        for (int c = 0, n = aVariables.size(); c < n; c++) {
            if (c > 0) {
                sb.append(", ");
            }
            // The shown index c is mapped to its slab column, because hidden variables may have
            // been dropped in between.
            String v = aSlab.valueAt(aPos, aVariables.slabColumn(c));
            if (v != null) {
                anyValue = true;
                sb.append(v);
            }
        }
        // If every value is null the result is null, not a run of bare separators such as ", , ".
        return anyValue ? sb.toString() : null;
    }

    /**
     * The shown variables of a finding: the variable names, in order and with duplicates kept, and parallel to them
     * the slab column each value is read from.
     */
    static final class ShownVariables
    {
        private final List<String> names;
        private final int[]        slabColumns;

        private ShownVariables(List<String> aNames, int[] aSlabColumns)
        {
            // Names and slab columns are parallel, so their lengths must match.
            if (aNames.size() != aSlabColumns.length) {
                throw new IllegalArgumentException(
                    "names and slab columns differ in length: " + aNames.size()
                  + " vs " + aSlabColumns.length);
            }
            this.names       = List.copyOf(aNames);
            // The list and the array are copied, so later changes by the caller do not reach this
            // object.
            this.slabColumns = aSlabColumns.clone();
        }

        /** Every variable, in order; the slab columns are then the indices {@code 0..n-1}. */
        static ShownVariables all(List<String> aNames)
        {
            // The mapping is the identity. For example, three names give the slab columns [0, 1,
            // 2].
            int[] cols = new int[aNames.size()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = i;
            }
            return new ShownVariables(aNames, cols);
        }

        /** The given names with their parallel slab columns. */
        static ShownVariables of(List<String> aNames, int[] aSlabColumns)
        {
            return new ShownVariables(aNames, aSlabColumns);
        }

        List<String> names() { return names; }
        int size() { return names.size(); }
        int slabColumn(int aIndex) { return slabColumns[aIndex]; }
    }

    /** One table row: the finding's context plus the slab and position its values are read from. */
    record Row(
        @Nullable String domain,
        @Nullable String fileName,
        @Nullable String source,
        @Nullable String ruleId,
        @Nullable String severity,
        @Nullable String kind,
        @Nullable String  ruleType,
        @Nullable String  scope,
        @Nullable String  executability,
        @Nullable String  message,
        int   rowIndex,
        @Nullable List<String>      locationVariables,
        @Nullable ShownVariables    variables,
        @Nullable List<String>      namedColumns,
        @Nullable RowFindingSlab    slab,
        int   slabPos,
        long  findingId
    ) {}
}
