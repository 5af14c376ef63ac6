package net.ralsania.datatable.impl.view;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

/**
 * Adapter that wraps a standard {@link IDataTable} and applies a view to it.<br/>
 * <br/>
 * You can apply an {@link IDataTableView view} to a {@link IDataTable data table} and change the order of column or use
 * an additional filter.<br/>
 * <br/>
 * You can supply null values for {@link IDataTableView} and {@link ICondition} in {@link #ViewDataTable(IDataTable,
 * IDataTableView, ICondition, DataTableOrder)}.<br/>
 * In that case a {@link NativeOrderView} and {@link ConditionTrue} will be used.
 */
public class ViewDataTable extends AbstractDataTable {

    @Getter
    private final IDataTable table;

    @Getter
    private final IDataTableView view;

    /**
     * Mapping between destination index and base table index. Null means identity.
     */
    private final int @Nullable [] columnMap;

    @Getter
    private MissingValue valueUnavailable = MissingValue.MIS;

    /**
     * Holds one value per destination column, returned for rows the view does not map to a base
     * row. Its length is also the bound used by ensureValidColumn.
     */
    private IDataValue[] columnUnavailable;

    private DataTableColumnMeta @Nullable [] baseViewColumns;

    public void setValueUnavailable(MissingValue aValue) {
        this.valueUnavailable = aValue;
        // Recomputing discards any per-column values set through setColumnUnavailable.
        columnUnavailable = computeColumnUnavailable(
            getMetaData().getAllColumns().toArray(DataTableColumnMeta[]::new)
        );
        // Cached content may hold the previous unavailable values.
        invalidateColumnContent();
    }

    private IDataValue[] computeColumnUnavailable(DataTableColumnMeta[] aColumns) {
        IDataValue missing = new DataValueMissing(valueUnavailable);

        IDataValue emptyString = new DataValueString("");

        IDataValue[] res = new IDataValue[aColumns.length];
        for (int i = 0; i < aColumns.length; i++) {
            // STRING columns get an empty string rather than the missing marker, whatever
            // valueUnavailable is.
            res[i] = aColumns[i].getType() == DataValueType.STRING
                ? emptyString
                : missing;
        }
        return res;
    }

    public IDataValue getColumnUnavailable(int aColumn) throws IndexOutOfBoundsException {
        return this.columnUnavailable[ensureValidColumn(aColumn)];
    }

    public void setColumnUnavailable(int aColumn, @NonNull IDataValue aValue)
        throws IndexOutOfBoundsException {

        // The entry is replaced rather than the shared value mutated, because one instance fills
        // every column of the same kind.
        this.columnUnavailable[ensureValidColumn(aColumn)] = aValue;
        invalidateColumnContent();
    }

    private int ensureValidColumn(int aColumn) throws IndexOutOfBoundsException {
        if (aColumn < 0 || aColumn >= this.columnUnavailable.length) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds(
                "column", aColumn, 0, this.columnUnavailable.length
            ));
        }
        return aColumn;
    }

    public ViewDataTable(
        @NonNull IDataTable aTable,
        @Nullable IDataTableView aView,
        @Nullable ICondition aCondition,
        @Nullable DataTableOrder aOrder
    ) {
        this(aTable, aView, aCondition, aOrder, null);
    }

    public ViewDataTable(
        @NonNull IDataTable aTable,
        @Nullable IDataTableView aView,
        @Nullable Stream<DataTableColumnMeta> aColumns
    ) {
        this(aTable, aView, null, null, aColumns);
    }

    public ViewDataTable(
        @NonNull IDataTable aTable,
        @Nullable IDataTableView aView,
        @Nullable ICondition aCondition,
        @Nullable DataTableOrder aOrder,
        @Nullable Stream<DataTableColumnMeta> aColumns
    ) {
        this.table = aTable;

        // A null view falls back to native order, so the view is never null afterwards.
        this.view = (aView != null) ? aView : NativeOrderView.INSTANCE;

        initFormatCatalog(aTable.getFormatCatalog());

        ICondition condition = (aCondition != null) ? aCondition : ConditionTrue.TRUE;

        DataTableOrder order = (aOrder == null) ? DataTableOrder.NO_ORDER : aOrder;

        DataTableMeta md = this.table.getMetaData();

        final DataTableColumnMeta[] columns;
        if (aColumns != null) {
            // The stream is consumed here and cannot be read again by the caller.
            this.baseViewColumns = aColumns.toArray(DataTableColumnMeta[]::new);
            // The copy keeps baseViewColumns at base-table indices while the loop renumbers the
            // view's columns.
            columns = Arrays.copyOf(this.baseViewColumns, this.baseViewColumns.length);
            final int[] cmap = new int[columns.length];

            boolean mappingRequired = false;
            for (int i = 0; i < columns.length; ++i) {
                DataTableColumnMeta cm = columns[i];
                int idx = cm.getIndex();
                // Any column whose base index differs from its position forces a map. For example,
                // base indices [0,1,2] need no map, while [2,0] gives columnMap {2,0}.
                mappingRequired = mappingRequired || (idx != i);
                cmap[i] = idx;

                // Update index for view. columnMap contains the reference to the actual table.
                columns[i] = DataTableColumnMeta.builderFrom(cm)
                    .index(i)
                    .build();
            }
            // Null means identity, so getBaseColumnIndex skips the lookup.
            columnMap = mappingRequired ? cmap : null;
        } else {
            columns = aTable.getMetaData().getAllColumns().toArray(DataTableColumnMeta[]::new);
            columnMap = null;
        }

        // The total is at least the view's row count. For example, a view of 120 rows over a base
        // total of 100 gives 120.
        long totalRowCount = Math.max(view.getRowCount(table), md.getTotalRowCount());

        // The base's proposed order may name columns this projection dropped.
        DataTableOrder proposedOrder = filterProposedOrderToColumns(
            md.getProposedOrder(), columns, md.isColumnNameCaseSensitive()
        );

        DataTableMeta meta = DataTableMeta.builderFrom(md)
            .columns(columns)
            .rowCount(view.getRowCount(table))
            .totalRowCount(totalRowCount)
            .condition(condition)
            .order(order)
            .proposedOrder(proposedOrder)
            .build();
        setMetaData(meta);

        this.columnUnavailable = computeColumnUnavailable(columns);
    }

    /**
     * @return The projection list as passed in the constructor, if one was given; {@code null} for a full
     *     (no-projection) view. Unlike {@link #getMetaData()}, the returned columns keep their base-table indices
     *     rather than being renumbered to destination positions. A copy: callers cannot mutate the internal array.
     */
    public DataTableColumnMeta @Nullable [] getBaseViewColumns() {
        // Callers get a copy, so they cannot alter the stored projection.
        return this.baseViewColumns != null
            ? Arrays.copyOf(this.baseViewColumns, this.baseViewColumns.length)
            : null;
    }

    @Override
    protected long sourceContentGeneration() {
        return this.table.contentGeneration();
    }

    @Override
    public long getRowCount() {
        return this.view.getRowCount(this.table);
    }

    public boolean usesColumnMapping() {
        return columnMap != null;
    }

    public int getBaseColumnIndex(int aColumn) throws IndexOutOfBoundsException {
        ensureValidColumn(aColumn);

        if (columnMap == null) {
            return aColumn;
        }
        return columnMap[aColumn];
    }

    public long getBaseRowIndex(long aRowId) {
        return this.view.getRealRow(this.table, aRowId);
    }

    @Override
    public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
        // This maps twice: view row to base row, then base row to the base's own real row; a view
        // row without a base row (an unmatched lookup row) is -1.
        long bri = getBaseRowIndex(aRowIndex);
        return bri < 0 ? -1 : this.table.getRealRowIndex(bri);
    }

    @Override
    public long getDisplayRowIndex(long aRealRowIndex) {
        long bri = this.table.getDisplayRowIndex(aRealRowIndex);
        // A row the base does not display is reported as -1 without consulting the view.
        if (bri < 0) {
            return -1;
        }
        return this.view.getDisplayRow(this.table, bri);
    }

    @Override
    public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {

        // The column is checked first, so an invalid column fails even for unavailable rows.
        ensureValidColumn(aColumn);

        long baseRow = getBaseRowIndex(aRow);
        // A negative base row means the view has no row there, so the column's unavailable value
        // is returned.
        if (baseRow < 0) {
            return this.columnUnavailable[aColumn].getValue();
        }
        return this.table.getValue(baseRow, getBaseColumnIndex(aColumn));
    }

    @Override
    public boolean isSupplied(long aRow, int aColumn)
        throws IndexOutOfBoundsException {

        ensureValidColumn(aColumn);

        long baseRow = getBaseRowIndex(aRow);
        // Unavailable rows are never reported as supplied.
        return (baseRow >= 0) && this.table.isSupplied(baseRow, getBaseColumnIndex(aColumn));
    }

    @Override
    public IDataValue getDataValue(long aRow, int aColumn) {

        ensureValidColumn(aColumn);

        long baseRow = getBaseRowIndex(aRow);
        if (baseRow < 0) {
            return this.columnUnavailable[aColumn];
        }
        return this.table.getDataValue(baseRow, getBaseColumnIndex(aColumn));
    }

    /**
     * Restricts {@code aProposed} to columns present in {@code aColumns}. Returns:<br/>
     * - {@code aProposed} unchanged if it is {@code null} or has no orders;<br/>
     * - {@code aProposed} unchanged when no order column has been dropped;<br/>
     * - a filtered copy when some (but not all) columns remain;<br/>
     * - {@code null} when every ordered column has been dropped.
     */
    private static @Nullable DataTableOrder filterProposedOrderToColumns(
        @Nullable DataTableOrder aProposed,
        DataTableColumnMeta[] aColumns,
        boolean aCaseSensitive
    ) {
        if ((aProposed == null) || (aProposed.getOrderCount() == 0)) {
            return aProposed;
        }
        Set<String> colNames = new HashSet<>();
        for (DataTableColumnMeta cm : aColumns) {
            // Without case sensitivity both sides are lowercased with Locale.ROOT, so matching
            // does not depend on the default locale.
            colNames.add(aCaseSensitive ? cm.getName() : cm.getName().toLowerCase(Locale.ROOT));
        }

        Predicate<DataTableColumnOrder> hasColumn =
            co -> colNames.contains(
                aCaseSensitive
                    ? co.getColumn()
                    : co.getColumn().toLowerCase(Locale.ROOT)
            );
        DataTableColumnOrder[] kept = aProposed.getOrdersAsStream()
            .filter(hasColumn)
            .toArray(DataTableColumnOrder[]::new);
        if (kept.length == 0) {
            // Null signals that no proposed order survives the projection.
            return null;
        }
        if (kept.length == aProposed.getOrderCount()) {
            // When nothing was dropped, the same instance is returned.
            return aProposed;
        }

        /* Recompute the byGroupCount hint inline: columns in the original hint that survived. */
        Set<String> origByVars;
        if (aCaseSensitive) {
            origByVars = new HashSet<>(aProposed.getByVariables());
        } else {
            origByVars = new HashSet<>();
            for (String s : aProposed.getByVariables()) {
                origByVars.add(s.toLowerCase(Locale.ROOT));
            }
        }
        // Counts the kept order columns that were by-variables. For example, orders A,B,C with
        // by-variables A,B and B dropped leave A,C with a count of 1.
        int byGroupCount = (int) Arrays.stream(kept)
            .map(DataTableColumnOrder::getColumn)
            .map(c -> aCaseSensitive ? c : c.toLowerCase(Locale.ROOT))
            .filter(origByVars::contains)
            .count();

        return aProposed.toBuilder()
            .orders(kept)
            .byGroupCount(byGroupCount)
            .build();
    }
}
