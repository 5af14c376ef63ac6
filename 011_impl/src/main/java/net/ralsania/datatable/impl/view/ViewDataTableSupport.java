package net.ralsania.datatable.impl.view;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ConditionTrue;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.DataTableSupport;
import net.ralsania.datatable.impl.condition.ConditionFilter;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.impl.merge.KeyMatchLazyView;
import net.ralsania.datatable.impl.merge.KeyedMatcher;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.CardinalityViolationException;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.KeyedMergeSpec;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.view.IDataTableView;

import org.jspecify.annotations.Nullable;

public class ViewDataTableSupport {

  /**
   * Lower bound of base rows (ten million) from which a merge view may be evaluated lazily.
   */
  protected static final long LAZY_MIN_BASE_ROWS = 10_000_000L;
  /**
   * Upper bound of key table rows for lazy merge views, equal to 65,535.
   */
  protected static final long LAZY_MAX_KEY_ROWS = Character.MAX_VALUE;

  /**
   * Helper function
   *
   * @param aTable the base resp. underlying table
   * @param aRows the rows to collect into the view
   * @return a view holding the indices of the given rows
   */
  private IDataTableView createViewImpl(IDataTable aTable, Stream<IDataTableRow> aRows) {
    long rowCount = aTable.getRowCount();
    // Indices are stored as int only while every index fits, since each index is below rowCount
    // and rowCount is below Integer.MAX_VALUE; the cast cannot overflow. Larger tables keep long
    // indices.
    if (rowCount < Integer.MAX_VALUE) {
      int[] values = aRows.mapToLong(IDataTableRow::getIndex).mapToInt(idx -> (int) idx).toArray();
      return DataTableViewInt.builder().view(values).build();
    } else {
      long[] values = aRows.mapToLong(IDataTableRow::getIndex).toArray();
      return DataTableViewLong.builder().view(values).build();
    }
  }

  /**
   * Create a {@link IDataTableView} from the rows of given {@link IDataTable} restricted by a
   * {@link ICondition} and sorted by given {@link DataTableOrder}
   *
   * @param aTable the base resp. underlying table
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @return a new instance implementing {@link IDataTableView}
   */
  public IDataTableView createView(
      IDataTable aTable, @Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {

    // Nulls are normalized first, so the shortcut below also applies to null arguments.
    ICondition condition = (aCondition != null) ? aCondition : ConditionTrue.TRUE;
    DataTableOrder order = aOrder != null ? aOrder : DataTableOrder.NO_ORDER;

    // speed up special case: no filter an native order
    if (Objects.equals(condition, ConditionTrue.TRUE) && Objects.equals(order, DataTableOrder.NO_ORDER)) {
      // The table is not read at all; a shared native-order view is returned.
      return NativeOrderView.INSTANCE;
    }

    // Parallel processing keeps the encounter order of an ordered source, because both sorted and
    // toArray respect it.
    Stream<IDataTableRow> rows = aTable.getRows().parallel();

    // The check uses equals, so any condition other than TRUE is evaluated row by row, even one
    // that matches every row.
    if (!Objects.equals(condition, ConditionTrue.TRUE)) {
      rows = rows.filter(new ConditionFilter(condition, aTable.getMetaData()));
    }
    // Without order columns, no sort takes place and rows keep the order of getRows.
    if (order.getOrderCount() > 0) {
      Comparator<IDataTableRow> sorter = new DataTableSupport(aTable).createComparator(order);
      // always sort by index to ensure, that sorted order ensures same order for equal entries
      rows = rows.sorted(sorter.thenComparingLong(IDataTableRow::getIndex));
    }

    return createViewImpl(aTable, rows);
  }

  /**
   * Create a view table for given {@link IDataTable}
   *
   * @param aTable the base resp. underlying table
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @return a new instance implementing {@link IDataTable}
   */
  public IDataTable createViewTable(
      IDataTable aTable
      , @Nullable ICondition aCondition
      , @Nullable DataTableOrder aOrder) {

    IDataTableView view = createView(aTable, aCondition, aOrder);
    return createViewTableWithColumns(aTable, view, aCondition, aOrder, null);
  }

  /**
   * Create a view table for given {@link IDataTable}
   *
   * @param aTable the base resp. underlying table
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @param aColumns if not null, explicitly create a table with the given columns
   * @return a new instance implementing {@link IDataTable}
   */
  public IDataTable createViewTable(
      IDataTable aTable
      , @Nullable ICondition aCondition
      , @Nullable DataTableOrder aOrder
      , @Nullable Stream<DataTableColumnMeta> aColumns) {

    IDataTableView view = createView(aTable, aCondition, aOrder);
    return createViewTableWithColumns(aTable, view, aCondition, aOrder, aColumns);
  }

  /**
   * Create a view table for given {@link IDataTable}
   *
   * <p>The view tables behaves as it is a real physical {@link IDataTable} copy.
   *
   * <p>Nevertheless the contents of an {@link IDataTable} can not be changed, so any query functions
   * will apply regarding the definitions of given view, condition and order.
   *
   * @param aTable the base resp. underlying table
   * @param aView the table view (see {@link IDataTableView})
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @return a new instance implementing {@link IDataTable}
   */
  public IDataTable createViewTable(
      IDataTable aTable
      , IDataTableView aView
      , @Nullable ICondition aCondition
      , @Nullable DataTableOrder aOrder) {

    return createViewTableWithColumns(aTable, aView, aCondition, aOrder, null);
  }

  private static DataTableColumnOrder[] ordersOrEmpty(@Nullable DataTableOrder aOrder) {
    // Returns an empty array for null so that Arrays.equals treats "no order" and "empty order"
    // alike.
    return (aOrder != null) ? aOrder.getOrders() : new DataTableColumnOrder[0];
  }

  /**
   * Create a view table from an existing view table with maybe different {@link ICondition} and/or
   * {@link DataTableOrder}. Function ensures that the new view does not reference a view from a
   * view (to prevent long call chains during access of the underlying physical table.
   *
   * @param aTable the base resp. underlying table
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @return a new instance implementing {@link IDataTable}
   */
  public IDataTable createViewTableFromBase(
      IDataTable aTable, @Nullable ICondition aCondition, @Nullable DataTableOrder aOrder) {

    DataTableMeta m = aTable.getMetaData();
    // A null argument inherits the condition or order already stored in the table's metadata, so
    // passing null keeps it rather than clearing it.
    @Nullable ICondition cond = (aCondition != null) ? aCondition : m.getCondition();
    @Nullable DataTableOrder order = (aOrder != null) ? aOrder : m.getOrder();

    DataTableColumnMeta @Nullable [] viewColumns = null;
    IDataTable base = aTable;
    @Nullable IDataTableView newView = null; // where to get the view from

    // Only one level is stepped down, to the table underlying the given view table.
    if (base instanceof ViewDataTable vdt) {
      // get view columns
      base = vdt.getTable(); // step down to the underlying table
      viewColumns = vdt.getBaseViewColumns();
      @Nullable IDataTableView view = vdt.getView(); // the "native" view of possible view over view
      // what to do with views
      if (Objects.equals(cond, m.getCondition())
          && Arrays.equals(ordersOrEmpty(order), ordersOrEmpty(m.getOrder()))) {
        // do not change conditon or order at base view
        newView = view;
      } // else: build view again
    }

    // A view is reused only when aTable was a view table whose condition and order are unchanged.
    // A null order and an order without columns compare as equal. Otherwise the view is rebuilt
    // against the stepped-down base, so views never chain.
    if (newView == null) {
      // simplify 2 views to reference directly base in one view table
      newView = this.createView(base, cond, order);
    }

    // create a view table with "possibly" stepped down base table
    // but never link wih view from a possible view "aTable"
    @Nullable Stream<DataTableColumnMeta> viewColStream =
        viewColumns != null ? Arrays.stream(viewColumns) : null;
    // The result always references the stepped-down base, and it keeps the column selection of the
    // former view table.
    return this.createViewTableWithColumns(base, newView, cond, order, viewColStream);
  }

  /**
   * Create a view table for given {@link IDataTable}
   *
   * @param aTable the base resp. underlying table
   * @param aView the table view (see {@link IDataTableView})
   * @param aCondition an optional or null {@link ICondition}
   * @param aOrder an optional or null {@link DataTableOrder}
   * @param aColumns if not null, explicitly create a table with the given columns
   * @return a new instance implementing {@link IDataTable}
   */
  public IDataTable createViewTableWithColumns(
      IDataTable aTable
      , IDataTableView aView
      , @Nullable ICondition aCondition
      , @Nullable DataTableOrder aOrder
      , @Nullable Stream<DataTableColumnMeta> aColumns)
  {
    // A new view table is created on every call; nothing is cached.
    return new ViewDataTable(aTable, aView, aCondition, aOrder, aColumns);
  }

  protected boolean useLazyForMergeView(IDataTable aBaseTable, IDataTable aKeyTable) {
    // Lazy matching is chosen only for large base tables with small key tables. For example,
    // 10,000,000 base rows with 65,535 key rows is lazy, while 9,999,999 base rows, or 65,536 key
    // rows, gives a materialized view.
    return aBaseTable.getRowCount() >= LAZY_MIN_BASE_ROWS && aKeyTable.getRowCount() <= LAZY_MAX_KEY_ROWS;
  }

  /**
   * Aligns a key table for merge with given base table
   *
   * @param aBaseTable the base table to merge the {@code aKeyTable}
   * @param aKeyTable a table with key columns for joining
   * @param aByColumns given keys to align
   * @param aKeyValueColumns maybe empty or null to list the rows to add
   * @return a table containing the aligned keys in order of base table
   * @throws IllegalArgumentException in case of non matching types
   */
  public IDataTable mergeKeyTable(
      IDataTable aBaseTable
      , IDataTable aKeyTable
      , String[] aByColumns
      , String @Nullable [] aKeyValueColumns) throws IllegalArgumentException
  {
    // The choice between lazy and materialized evaluation depends only on the two row counts.
    boolean lazy = useLazyForMergeView(aBaseTable, aKeyTable);
    return mergeKeyTable(aBaseTable, aKeyTable, aByColumns, aKeyValueColumns, lazy);
  }

  /**
   * Aligns a key table for merge with given base table
   *
   * @param aBaseTable the base table to merge the {@code aKeyTable}
   * @param aKeyTable a table with key columns for joining
   * @param aByColumns given keys to align
   * @param aKeyValueColumns maybe empty or null to list the rows to add
   * @param aLazy if true, create a lazy evaluation view, else create a view with materialized
   *     indices
   * @return a table containing the aligned keys in order of base table
   * @throws IllegalArgumentException in case the {@code aKeyTable} contains a duplicate in
   *     given columns {@code aByColumns}
   */
  public IDataTable mergeKeyTable(
      IDataTable aBaseTable
      , IDataTable aKeyTable
      , String[] aByColumns
      , String @Nullable [] aKeyValueColumns
      , boolean aLazy) throws IllegalArgumentException {

    // lists of columns to align
    List<String> byColList = Arrays.asList(aByColumns);
    // lists of columns to add as aligned columns
    @Nullable List<String> keyValList =
        CDT.isEmptyOrNull(aKeyValueColumns) ? null : Arrays.asList(aKeyValueColumns);

    // The aligned table has one row per base row, in base order, so it can be placed side by side
    // with the base table.
    IDataTable keyTblAligned =
        alignKeyTableForMerge(aBaseTable, aKeyTable, byColList, keyValList, aLazy);

    // no conditions, but arbitrary order of base table
    return this.mergeTables(aBaseTable.getMetaData(), List.of(aBaseTable, keyTblAligned));
  }

  /**
   * Merge given tables to store in virtual table predefined by {@link DataTableMeta}.
   *
   * <p>All named column in {@link DataTableMeta} must be existing and have the same type in each of
   * the given tables
   *
   * @param aBaseMeta (optional) meta data of the merge result table
   * @param aTables the tables to merge
   * @return merged (left) table
   * @throws IllegalArgumentException in case of given preconditions did not match the rules
   */
  public IDataTable mergeTables(@Nullable DataTableMeta aBaseMeta, List<IDataTable> aTables)
      throws IllegalArgumentException {
    // Tables are merged in list order, so the base table must come first.
    return new MergeDataTable(aBaseMeta, aTables.toArray(IDataTable[]::new));
  }

  /**
   * Aligns a key table for merge with given base table
   *
   * @param aBaseTable the base table to merge the {@code aKeyTable}
   * @param aKeyTable a table with columns for join
   * @param aKeyColumns given keys to align
   * @param aKeyValueColumns maybe empty or null to list the rows to add
   * @return a table containing the aligned keys in order of base table
   * @throws IllegalArgumentException if key columns are missing, their types differ or the keys
   *     in {@code aKeyTable} are not unique
   */
  public IDataTable alignKeyTableForMerge(
      IDataTable aBaseTable, IDataTable aKeyTable, List<String> aKeyColumns
      , @Nullable List<String> aKeyValueColumns)
    throws IllegalArgumentException
  {

    boolean lazy = useLazyForMergeView(aBaseTable, aKeyTable);
    return alignKeyTableForMerge(aBaseTable, aKeyTable, aKeyColumns, aKeyValueColumns, lazy);
  }

  /**
   * Aligns a key table for merge with given base table
   *
   * @param aBaseTable the base table to merge the {@code aKeyTable}
   * @param aKeyTable a table with columns for join
   * @param aKeyColumns given keys to align
   * @param aKeyValueColumns maybe empty or null to list the rows to add
   * @param aLazy if true, create a lazy evaluation view, else create a view with materialized
   *     indices
   * @return a table containing the aligned keys in order of base table
   * @throws IllegalArgumentException if key columns are missing, their types differ or the keys
   *     in {@code aKeyTable} are not unique
   */
  public IDataTable alignKeyTableForMerge(
      IDataTable aBaseTable, IDataTable aKeyTable, List<String> aKeyColumns
      , @Nullable List<String> aKeyValueColumns, boolean aLazy)
      throws IllegalArgumentException {

    DataTableMeta baseTableMeta = aBaseTable.getMetaData();
    DataTableMeta keyTableMeta = aKeyTable.getMetaData();

    // check exist
    int keyColCount = aKeyColumns.size();

    int[] keyColIds =
        keyTableMeta.getColumns(aKeyColumns).mapToInt(DataTableColumnMeta::getIndex).toArray();
    // Any shortfall between requested and found key columns is reported as a missing column.
    if (keyColIds.length != keyColCount) {
      throw new IllegalArgumentException("Can not find all columns in key table!");
    }

    int[] baseColIds =
        baseTableMeta.getColumns(aKeyColumns).mapToInt(DataTableColumnMeta::getIndex).toArray();
    if (baseColIds.length != keyColCount) {
      throw new IllegalArgumentException("Can not find all columns in base table!");
    }

    // check same type
    for (int i = 0; i < keyColCount; i++) {
      DataTableColumnMeta kcm = keyTableMeta.getColumn(keyColIds[i]);
      DataTableColumnMeta bcm = baseTableMeta.getColumn(baseColIds[i]);

      if (kcm.getType() != bcm.getType()) {
        throw new IllegalArgumentException(
            "Column types differ for column %s (key=%s - base=%s)"
                .formatted(kcm.getName(), kcm.getType(), bcm.getType()));
      }
    }

    // build the keyed index via the KeyedMatcher so cardinality is enforced uniformly.
    // dup keys throw IllegalArgumentException (cardinality violation -> duplicate keys).
    IDataTableView dtView;
    KeyedMergeSpec spec = KeyedMergeSpec.builder()
      .qualifier(keyTableName(keyTableMeta))
      .keys(aKeyColumns.stream().map(KeyColumn::of).toList())
      .joinType(JoinType.LEFT) // i.e. the base table drives row order
      .cardinality(Cardinality.MANY_TO_ONE) // key table-side keys must be unique
      .typeChecked(false) // types already verified above

      .build();

    KeyedMatcher matcher = KeyedMatcher.of(aBaseTable, aKeyTable, spec);
    // Duplicate keys in the key table are rejected before any view is built. The cardinality
    // exception is rethrown as IllegalArgumentException, matching the declared contract, with the
    // cause kept.
    try {
      matcher.checkCardinality(Cardinality.MANY_TO_ONE); // will throw if not
    } catch (CardinalityViolationException ex) {
      throw new IllegalArgumentException("Key variables are not unique in key tables!", ex);
    }

    // The lazy view keeps the matcher and resolves matches on access; the materialized view
    // resolves every base row now.
    if (aLazy) {

      dtView = new KeyMatchLazyView(matcher, aBaseTable.getRowCount());
    } else {

      dtView = buildMaterializedLookupView(aBaseTable, aKeyTable, matcher);
    }

    // if aKeyValueColumns is null, then build view with ALL columns not already in the base table
    List<String> baseNames = aBaseTable.getMetaData().getAllColumns()
        .map(DataTableColumnMeta::getName).toList();

    // Key table columns whose names also exist in the base table, ignoring case, are dropped, so
    // the join columns never appear twice. For a base with "ID" and a key table with "id" and
    // "price", only "price" remains.
    Stream<DataTableColumnMeta> cols = aKeyTable.getMetaData().getAllColumns()
      .filter(c -> !CDT.containsIgnoreCase(c.getName(), baseNames));

    // Value column names that are absent from the key table, or already present in the base, have
    // no effect.
    if (!CDT.isEmptyOrNull(aKeyValueColumns)) {
      List<String> valueColumns = Objects.requireNonNull(aKeyValueColumns);
      cols = cols.filter(c -> CDT.containsIgnoreCase(c.getName(), valueColumns));
    }

    // No condition or order is passed because row selection and order come entirely from dtView.
    return this.createViewTableWithColumns(aKeyTable, dtView, null, null, cols);
  }

  private IDataTableView buildMaterializedLookupView(
      IDataTable aBaseTable, IDataTable aKeyTable, KeyedMatcher aMatcher) {

    // The materialized path is limited to int-sized base tables; toIntExact throws
    // ArithmeticException for more rows.
    int baseRowCount = Math.toIntExact(aBaseTable.getRowCount());

    // The range starts at -1 so that a value below every key row index can be stored. For a key
    // table of 500 rows the range is -1..499; with an empty key table Math.max clamps the upper
    // bound to -1, so the range is never inverted.
    IDataBufferNumeric keyRowByBaseRow = DataBufferFactory.get()
        .createForRange(-1L, Math.max(-1L, aKeyTable.getRowCount() - 1L));
    keyRowByBaseRow.setExpectedSize(baseRowCount);
    // Exactly one entry per base row, in base row order, so view position i belongs to base row i.
    for (int i = 0; i < baseRowCount; i++) {
      keyRowByBaseRow.addValue(aMatcher.firstMatchOf(i));
    }
    return new DataTableViewBuffer(keyRowByBaseRow);
  }

  private static String keyTableName(DataTableMeta aMeta) {
    String name = aMeta.getName();
    // Falls back to a fixed qualifier when the key table has a null or empty name.
    return (name == null || name.isEmpty()) ? "key table" : name;
  }
}
