package net.ralsania.datatable.impl.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.view.DataTableViewLong;
import net.ralsania.datatable.index.IDataTableIndex;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.GroupKeyPolicy;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Groups the rows of a table into blocks of equal values in the index columns. Cells are equal when their key
 * identities ({@link GroupKeyPolicy#KEEP_MISSING_KEYS}) are, so 42 and 42.0 share a block and a missing value forms a
 * block of its own. Each block lists its rows in table order.
 */
public final class DataTableIndex implements IDataTableIndex {

    private final IDataTableView[] blocks;

    /**
     * @param aTable the table
     * @param aKeepRowOrder {@code true}: blocks in the order of their first rows; {@code false}: blocks sorted
     *     ascending by their values ({@link DataValueSupport} order)
     * @param aColumns the index columns
     */
    public DataTableIndex(IDataTable aTable, boolean aKeepRowOrder, int... aColumns) {
        long rows = aTable.getRowCount();
        Map<List<Object>, Block> byKey = new HashMap<>();
        List<Block> order = new ArrayList<>();
        for (long r = 0; r < rows; r++) {
            IDataValue[] values = new IDataValue[aColumns.length];
            Object[] key = new Object[aColumns.length];
            for (int c = 0; c < aColumns.length; c++) {
                values[c] = aTable.getDataValue(r, aColumns[c]);
                key[c] = GroupKeyPolicy.KEEP_MISSING_KEYS.keyIdentity(values[c]);
            }
            Block b = byKey.get(Arrays.asList(key));
            if (b == null) {
                b = new Block(values);
                byKey.put(Arrays.asList(key), b);
                order.add(b);
            }
            b.add(r);
        }
        if (!aKeepRowOrder) {
            DataValueSupport dvs = new DataValueSupport();
            Comparator<Block> cmp = (b1, b2) -> {
                for (int c = 0; c < aColumns.length; c++) {
                    int res = dvs.compare(b1.values[c], b2.values[c]);
                    if (res != 0) {
                        return res;
                    }
                }
                return 0;
            };
            // a stable sort: blocks comparing equal keep the order of their first rows
            order.sort(cmp);
        }
        blocks = order.stream().map(b -> new DataTableViewLong(Arrays.copyOf(b.rows, b.count)))
                .toArray(IDataTableView[]::new);
    }

    @Override
    public long getBlockCount() {
        return blocks.length;
    }

    @Override
    public IDataTableView getBlock(long aIndex) throws IndexOutOfBoundsException {
        if (aIndex < 0 || aIndex >= blocks.length) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("block", aIndex, 0L, blocks.length));
        }
        return blocks[(int) aIndex];
    }

    /** The rows of one block, with the values of its first row. */
    private static final class Block {
        private final @Nullable IDataValue[] values;
        private long[] rows = new long[4];
        private int count;

        Block(@Nullable IDataValue[] aValues) {
            values = aValues;
        }

        void add(long aRow) {
            if (count == rows.length) {
                rows = Arrays.copyOf(rows, count * 2);
            }
            rows[count++] = aRow;
        }
    }
}
