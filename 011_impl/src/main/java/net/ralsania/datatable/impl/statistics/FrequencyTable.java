/*
 * Presents a frequency count as a table: the chosen source columns come first, followed by a LONG
 * Count column and a DOUBLE Percent column. Each FrequencyTableRowData supplies one row, and its
 * combined value fills the data columns in the order of aColumns. The metadata is built once in
 * the constructor from the source table's metadata.
 */
package net.ralsania.datatable.impl.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

public class FrequencyTable extends AbstractDataTable {

    public static final String COLUMN_NAME_COUNT = "Count";
    public static final String COLUMN_NAME_PERCENT = "Percent";
    private final List<FrequencyTableRowData> rows;
    private final int dataColumnCount;

    public FrequencyTable(Collection<FrequencyTableRowData> aValues, IDataTable aTable, int[] aColumns) {
        // Rows keep the collection's iteration order.
        rows = new ArrayList<>(aValues);

        // Must be set before createMetaData, which sizes the column array from it.
        dataColumnCount = aColumns.length;

        setMetaData(createMetaData(rows.size(), aTable, aColumns));
    }

    protected DataTableMeta createMetaData(int aRowCount, IDataTable aTable, int[] aColumns) {
        DataTableMeta m = aTable.getMetaData();
        // Two extra slots hold Count and Percent. For example, aColumns {3, 5} puts source columns
        // 3 and 5 at indices 0 and 1, Count at 2 and Percent at 3.
        DataTableColumnMeta[] columns = new DataTableColumnMeta[dataColumnCount + 2];

        for (int i = 0; i < dataColumnCount; ++i) {
            columns[i] = DataTableColumnMeta.builderFrom(m.getColumn(aColumns[i]))
                    .index(i)
                    .build();
        }

        columns[dataColumnCount] = DataTableColumnMeta.builder()
                .index(dataColumnCount)
                .name(COLUMN_NAME_COUNT)
                .label("#")
                .type(DataValueType.LONG)
                .build();
        columns[dataColumnCount + 1] = DataTableColumnMeta.builder()
                .index(dataColumnCount + 1)
                .name(COLUMN_NAME_PERCENT)
                .label("%")
                .displayFormat("F5.2")
                .type(DataValueType.DOUBLE)
                .build();

        String tableName = m.getName();
        // Names come from the source columns in the order given in aColumns.
        String colNames = String.join(", ", Arrays.stream(aColumns).mapToObj(m::getColumn).map(DataTableColumnMeta::getName).toList());
        String label = "Frequency table of " + tableName + " with columns " + colNames;

        return DataTableMeta.builder()
                .name("Freq(" + tableName + "[" + colNames + "])")
                .label(label)
                .columns(columns)
                .rowCount(rows.size())
                .totalRowCount(rows.size())
                .build();
    }

    @Override
    public long getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        // The row is checked through ensureValidRow, and its result is used as the list index.
        int rowIdx = (int) ensureValidRow(aRow);

        FrequencyTableRowData row = rows.get(rowIdx);

        // Data columns are unwrapped to plain Java values, and the count and percent come back
        // boxed as Long and Double. A negative column also lands in the first branch and fails in
        // CombinedDataValue.getValue with ArrayIndexOutOfBoundsException, which is itself an
        // IndexOutOfBoundsException.
        if (aColumn < dataColumnCount) {
            return row.getValue().getValue(aColumn).getValue();
        } else if (aColumn == dataColumnCount) {
            return row.getCount();
        } else if (aColumn == dataColumnCount + 1) {
            return row.getPercent();
        } else {
            // Any column at or past dataColumnCount + 2 is rejected.
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, dataColumnCount + 2));
        }
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
        int rowIdx = (int) ensureValidRow(aRow);

        FrequencyTableRowData row = this.rows.get(rowIdx);

        // Uses the same column layout as getValue, but data columns return the stored IDataValue,
        // and the count and percent are wrapped in new value objects.
        if (aColumn < this.dataColumnCount) {
            return row.getValue().getValue(aColumn);
        } else if (aColumn == this.dataColumnCount) {
            return new DataValueLong(row.getCount());
        } else if (aColumn == this.dataColumnCount + 1) {
            return new DataValueDouble(row.getPercent());
        } else {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, this.dataColumnCount + 2));
        }
    }
}
