/*
 * Exposes descriptive statistics as a table with one row per DescStatRow. The group's by columns
 * come first, then a string column naming the source column, then one double column for each
 * statistic found in any row. The constructor builds the column metadata once and stores each
 * statistic on its column under the Statistic key. getDataValue and getValue read that key back to
 * pick the value from the row. The by columns hold the same values on every row, because one
 * ByGroup covers the whole table.
 */
package net.ralsania.datatable.impl.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

public class DescStatTable extends AbstractDataTable {

    public static final String COLUMN_NAME_COLUMN = "Column";
    private static final String KEY_STATISTIC = "Statistic";
    private ByGroup byGroup;
    private List<DescStatRow> rows;

    /**
     * Builds a double column for one statistic, named by the constant and labelled by its
     * description, with the display format defaulting to best12.4 when none is given.
     */
    private static DataTableColumnMeta createMeta(DescriptiveStatistic aStat, int aIndex, @Nullable String aDisplayFormat) {
        if (aDisplayFormat == null) {
            aDisplayFormat = "best12.4";
        }

        return DataTableColumnMeta.builder()
                .index(aIndex)
                .name(aStat.name())
                .label(aStat.getDescription())
                .type(DataValueType.DOUBLE)
                .nativeType("double")
                .displayFormat(aDisplayFormat)
                .addMetaData(KEY_STATISTIC, aStat)
                .build();
    }

    private static DataTableMeta createMeta(DataTableMeta aSourceTableMeta, ByGroup aByGroup, List<DescStatRow> aRows) {
        Set<DescriptiveStatistic> stats = new HashSet<>();

        for (DescStatRow r : aRows) {
            stats.addAll(r.getStatistics());
        }

        List<DataTableColumnMeta> cols = new ArrayList<>();

        // By columns keep the source column metadata but are renumbered from 0.
        if (aByGroup != null) {
            for (ByColumn bc : aByGroup.getByColumns()) {
                DataTableColumnMeta cm = DataTableColumnMeta.builderFrom(bc.getMeta())
                        .index(cols.size())
                        .build();
                cols.add(cm);
            }
        }

        cols.add(DataTableColumnMeta.builder()
                .index(cols.size())
                .name(COLUMN_NAME_COLUMN)
                .label("Column Name")
                .type(DataValueType.STRING)
                .nativeType("string")
                .build());

        // Sorting the union of statistics orders the columns by enum declaration order. For
        // example, one by column and rows holding MAX and COUNT give the columns by, Column, COUNT
        // and MAX at indices 0 to 3.
        List<DescriptiveStatistic> statList = new ArrayList<>(stats);
        Collections.sort(statList);

        for (int i = 0; i < statList.size(); ++i) {
            DescriptiveStatistic ds = statList.get(i);
            cols.add(createMeta(ds, cols.size(), null));
        }

        // Column names are joined in row order for the table name and label, giving for example
        // Descr(src[a, b]).
        String colNames = String.join(", ", aRows.stream().map(DescStatRow::getColumnName).toList());

        String label = "Descriptive table of " + aSourceTableMeta.getName() + " with columns " + colNames;

        return DataTableMeta.builder()
                .name("Descr(" + aSourceTableMeta.getName() + "[" + colNames + "])")
                .label(label)
                .tableURI(aSourceTableMeta.getTableURI())
                .rowCount(aRows.size())
                .totalRowCount(aRows.size())
                .columnNameCaseSensitive(false)
                .condition(null)
                .order(null)
                .columns(cols.toArray(DataTableColumnMeta[]::new))
                .build();
    }

    public DescStatTable(DataTableMeta aSourceTableMeta, ByGroup aByGroup, List<DescStatRow> aRows) {
        // Null is replaced by ByGroup.EMPTY so the accessors can compare against a column count
        // without a null check. byGroup and rows are set before the metadata, which the accessors
        // rely on.
        byGroup = aByGroup != null ? aByGroup : ByGroup.EMPTY;
        rows = new ArrayList<>(aRows); // defensive copy
        setMetaData(createMeta(aSourceTableMeta, byGroup, aRows));
    }

    @Override
    public long getRowCount() {
        return rows.size();
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {
        // rows.get throws IndexOutOfBoundsException for a row outside 0 to row count minus 1.
        DescStatRow row = rows.get((int) aRow);

        if (aColumn < byGroup.getColumnCount()) {
            // if there are subgroups

            return byGroup.getColumn(aColumn).getValue();
        }

        if (aColumn == byGroup.getColumnCount()) {
            return new DataValueString(row.getColumnName());
        }

        // Any column after the name column must carry a statistic in its metadata, or
        // requireNonNull throws.
        DescriptiveStatistic stat = Objects.requireNonNull((DescriptiveStatistic) getMetaData().getColumn(aColumn).getMetaData(KEY_STATISTIC));

        double val = row.getStatValue(stat);
        // A statistic missing from this row comes back as NaN and is reported as a missing value
        // instead of a double.
        if (!Double.isNaN(val)) {
            return new DataValueDouble(val);
        } else {
            return new DataValueMissing(MissingValue.MIS);
        }
    }

    @Override
    public Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        DescStatRow row = rows.get((int) aRow);

        if (aColumn < byGroup.getColumnCount()) {
            // if there are subgroups

            return byGroup.getColumn(aColumn).getValue().getValue();
        }

        if (aColumn == byGroup.getColumnCount()) {
            return row.getColumnName();
        }

        DescriptiveStatistic stat = Objects.requireNonNull((DescriptiveStatistic) getMetaData().getColumn(aColumn).getMetaData(KEY_STATISTIC));

        // Unlike getDataValue, this returns a missing statistic as a raw NaN.
        return row.getStatValue(stat);
    }

}
