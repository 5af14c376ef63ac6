package net.ralsania.datatable.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.impl.index.DataTableIndex;
import net.ralsania.datatable.impl.order.NegatedComparator;
import net.ralsania.datatable.impl.order.StackedComparator;
import net.ralsania.datatable.impl.view.ViewDataTableSupport;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;

/**
 * Sorting, uniqueness and splitting of one table.
 */
public class DataTableSupport {

    private final IDataTable table;

    public DataTableSupport(IDataTable aTable) {
        table = aTable;
    }

    private int columnIndex(String aColumn) throws NoSuchElementException {
        int idx = table.getColumnIndex(aColumn);
        if (idx < 0) {
            throw new NoSuchElementException("Column " + aColumn + " not found in table " + table.getMetaData().getName());
        }
        return idx;
    }

    /**
     * A comparator of rows by the columns of the order, in {@link DataValueSupport} order of their values; a
     * descending column is reversed, a case-insensitive one compares text ignoring case.
     *
     * @throws NoSuchElementException if the table lacks an order column
     */
    public Comparator<IDataTableRow> createComparator(DataTableOrder aOrder) throws NoSuchElementException {
        DataValueSupport dvs = new DataValueSupport();
        List<Comparator<IDataTableRow>> cmps = new ArrayList<>();
        for (DataTableColumnOrder o : aOrder.getOrders()) {
            int col = columnIndex(o.getColumn());
            Comparator<IDataValue> values = o.isCaseSensitive() ? dvs::compare
                    : (v1, v2) -> v1.getValue() instanceof String s1 && v2.getValue() instanceof String s2
                            ? String.CASE_INSENSITIVE_ORDER.compare(s1, s2) : dvs.compare(v1, v2);
            Comparator<IDataTableRow> c = (r1, r2) -> values.compare(r1.getDataValue(col), r2.getDataValue(col));
            cmps.add(o.getDirection() == OrderDirection.DESCENDING ? NegatedComparator.negated(c) : c);
        }
        return cmps.isEmpty() ? (r1, r2) -> 0 : new StackedComparator<>(cmps);
    }

    /**
     * Whether no two rows share the values of the order columns (compared as key identities, so 42 and 42.0 are
     * equal).
     *
     * @throws NoSuchElementException if the table lacks an order column
     */
    public boolean isOrderUnique(DataTableOrder aOrder) throws NoSuchElementException {
        int[] cols = aOrder.getOrdersAsStream().mapToInt(o -> columnIndex(o.getColumn())).toArray();
        return new DataTableIndex(table, true, cols).getBlockCount() == table.getRowCount();
    }

    /**
     * Splits the table by the values of a column: one view table per value, in ascending order of the values, each
     * holding the rows with that value in table order.
     *
     * @throws NoSuchElementException if the table lacks the column
     */
    public Stream<IDataTable> splitTable(String aColumn) throws NoSuchElementException {
        DataTableIndex index = new DataTableIndex(table, false, columnIndex(aColumn));
        ViewDataTableSupport vs = new ViewDataTableSupport();
        return LongStream.range(0, index.getBlockCount())
                .mapToObj(b -> vs.createViewTable(table, index.getBlock(b), null, null));
    }
}
