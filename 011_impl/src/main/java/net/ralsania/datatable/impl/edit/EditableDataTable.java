package net.ralsania.datatable.impl.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.edit.AddedColumn;
import net.ralsania.datatable.edit.CellEdit;
import net.ralsania.datatable.edit.ColumnMetaEdit;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.edit.EditLayerEvent;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ToStringFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.impl.DataTableValueFormatter;
import net.ralsania.datatable.impl.UnmappedValueScanner;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A decorator that projects an {@link EditLayer} on top of an existing {@link IDataTable}.
 * Structural operations (add column, add row, etc.) go directly to the {@link EditLayer}.
 *
 * <p>Subscribes to {@link EditLayer} events: structural changes (column add/remove, row add/remove,
 * metadata change, full clear) trigger a rebuild of the view mapping and merged {@link
 * DataTableMeta}; every event invalidates the cached column content.
 */
public final class EditableDataTable extends AbstractDataTable {

  @Getter private final IDataTable source;
  @Getter private final EditLayer editLayer;
  private final String[] originalColumnNames;

  /**
   * Replaced whole on each rebuild and never changed in place, so readers can use it without a
   * lock.
   */
  private volatile DataTableMeta cachedMeta;
  // per-view-column "renders its own format" flag (added column or user-set display format).
  // Swapped whole on every meta rebuild (never mutated in place); read without a lock on the
  // value-formatting path (getFormatAt).
  private volatile BitSet ownFormat = new BitSet();
  // formatter for the own-format columns; reset on every meta rebuild and created lazily in
  // getFormatAt.
  private volatile @Nullable DataTableValueFormatter ownFormatter;
  /**
   * Each entry is either a source view row index or an edit-layer synthetic added-row id; the two
   * are told apart by EditLayer.isSyntheticAddedRowId. Readers copy the reference to a local once,
   * so one lookup uses one consistent array.
   */
  private volatile long[] viewToReal;

  /**
   * @param aSource the source data table — must not be {@code null}
   * @param aEditLayer the edit layer — must not be {@code null}
   */
  public EditableDataTable(@NonNull IDataTable aSource, @NonNull EditLayer aEditLayer) {
    source = aSource;
    editLayer = aEditLayer;
    DataTableMeta srcMeta = aSource.getMetaData();
    int colCount = srcMeta.getColumnCount();
    originalColumnNames = new String[colCount];
    for (int i = 0; i < colCount; i++) {
      String n = srcMeta.getColumn(i).getName();
      // A source name with the synthetic prefix would be read as an added column, because the edit
      // layer keys columns by name.
      if (EditLayer.isSyntheticAddedColumnName(n)) {
        throw new IllegalArgumentException(
            "Source column name uses reserved synthetic prefix: " + n);
      }
      originalColumnNames[i] = n;
    }
    // On this first call viewToReal is still null, so rebuildMeta leaves row counts alone and the
    // mapping rebuild below fills them in.
    rebuildMeta();
    rebuildViewMapping();
    // Registered last, so no event is handled before both the meta and the mapping exist.
    aEditLayer.addListener(this::onEditLayerChanged);
  }

  /**
   * Creates an {@link EditableDataTable} backed by a default {@link EditLayer} pre-populated with
   * source column names.
   *
   * @param aSource the source data table
   * @return a new {@link EditableDataTable}
   */
  public static EditableDataTable create(@NonNull IDataTable aSource) {
    DataTableMeta srcMeta = aSource.getMetaData();
    int colCount = srcMeta.getColumnCount();
    String[] names = new String[colCount];
    for (int i = 0; i < colCount; i++) {
      String n = srcMeta.getColumn(i).getName();
      if (EditLayer.isSyntheticAddedColumnName(n)) {
        throw new IllegalArgumentException(
            "Source column name uses reserved synthetic prefix: " + n);
      }
      names[i] = n;
    }
    EditLayer layer =
        new EditLayer(
            names,
            (row, col) -> {
              DataValueType type = aSource.getMetaData().getColumn(col).getType();
              return DataValueSupport.getAsDataValue(readSourceByRealRow(aSource, row, col), type);
            });
    return new EditableDataTable(aSource, layer);
  }

  // ---- content-generation chaining ----

  @Override
  protected long sourceContentGeneration() {
    return source.contentGeneration();
  }

  // ---- EditLayer event handling ----

  private void onEditLayerChanged(EditLayerEvent aEvent) {
    // Invalidated first so nothing reads cached content while the meta or mapping is being
    // rebuilt.
    invalidateColumnContent();
    try {
      // CLEARED_ALL appears in both checks, so both the meta and the mapping are rebuilt.
      if (aEvent.type() == EditLayerEvent.Type.COLUMN_META_CHANGED
          || aEvent.type() == EditLayerEvent.Type.COLUMN_ADDED
          || aEvent.type() == EditLayerEvent.Type.COLUMN_ADD_REMOVED
          || aEvent.type() == EditLayerEvent.Type.CLEARED_ALL) {
        rebuildMeta();
      }
      if (aEvent.type() == EditLayerEvent.Type.ROW_ADDED
          || aEvent.type() == EditLayerEvent.Type.ROW_ADD_REMOVED
          || aEvent.type() == EditLayerEvent.Type.CLEARED_ALL) {
        rebuildViewMapping();
      }
    } finally {
      // Invalidated again after the new meta or mapping is in place, and also when a rebuild
      // throws.
      invalidateColumnContent();
    }
  }

  // ---- view mapping: builds the array positionally from insertAfter anchors ----

  private void rebuildViewMapping() {
    long srcRows = source.getRowCount();
    List<EditLayer.AddedRow> added = editLayer.getAddedRows();
    // Room for every source row plus every added row; added rows are then inserted in list order.
    int total = (int) Math.min(srcRows, Integer.MAX_VALUE) + added.size();
    long[] mapping = new long[total];
    int n = 0;
    for (long r = 0; r < srcRows; r++) {
      mapping[n++] = r;
    }
    for (EditLayer.AddedRow ar : added) {
      // An added row anchored on another added row lands after it only if that row is already
      // placed; otherwise it is appended. Example: source rows 0,1,2; A after real 0 gives
      // [0,A,1,2]; B after A then gives [0,A,B,1,2].
      int pos = findInsertPosition(mapping, n, ar.insertAfter());
      if (pos < n) {
        // Shifts the tail right by one to open the slot at pos.
        System.arraycopy(mapping, pos, mapping, pos + 1, n - pos);
      }
      mapping[pos] = ar.syntheticId();
      n++;
    }
    viewToReal = (n == mapping.length) ? mapping : Arrays.copyOf(mapping, n);
    // Null only during construction, before rebuildMeta has run.
    if (cachedMeta != null) {
      cachedMeta =
          cachedMeta
              .toBuilder()
              .rowCount(viewToReal.length)
              .totalRowCount(viewToReal.length)
              .build();
      setMetaData(cachedMeta);
    }
  }

  /**
   * Returns the view position immediately after the entry whose real row equals {@code
   * aInsertAfter}, or {@code aLength} (append) when {@code aInsertAfter < 0} or no entry claims
   * it.
   */
  private int findInsertPosition(long[] aMapping, int aLength, long aInsertAfter) {
    if (aInsertAfter < 0) {
      return aLength;
    }
    for (int i = 0; i < aLength; i++) {
      long entry = aMapping[i];
      // Anchors are real row ids, so source entries are converted before the comparison; each
      // added row costs a linear scan.
      long real = EditLayer.isSyntheticAddedRowId(entry) ? entry : source.getRealRowIndex(entry);
      if (real == aInsertAfter) {
        return i + 1;
      }
    }
    return aLength;
  }

  // ---- source column name resolution ----

  /** Returns the original name of source column {@code aColumnIndex}. */
  public String getOriginalColumnName(int aColumnIndex) {
    return originalColumnNames[aColumnIndex];
  }

  // ---- meta rebuild ----

  private void rebuildMeta() {
    DataTableMeta srcMeta = source.getMetaData();
    DataTableColumnMeta[] srcCols =
        srcMeta.getAllColumns().toArray(DataTableColumnMeta[]::new);
    int total = editLayer.getViewColumnCount();
    DataTableColumnMeta[] newCols = new DataTableColumnMeta[total];
    Map<String, String> renameMap = new HashMap<>();
    BitSet own = new BitSet(total);
    // One judge for the whole rebuild, so the catalog's named-format probe runs at most once.
    FormatJudge judge = new FormatJudge(getFormatCatalog());
    for (int i = 0; i < total; i++) {
      String origName = editLayer.getOriginalColumnNameForViewColumn(i);
      boolean rendersOwn = rendersOwnFormat(i, origName);
      own.set(i, rendersOwn);
      DataTableColumnMeta m = buildViewColumnMeta(i, origName, srcCols);
      // flag tests the merged (user-set) format, so it runs only for own-format columns.
      if (rendersOwn) {
        m = judge.flag(m);
      }
      newCols[i] = m;
      // Keyed by the original name; remapOrder looks up only source names, so entries for added
      // columns are never read there.
      renameMap.put(origName, m.getName());
    }
    DataTableMeta.DataTableMetaBuilder builder = srcMeta.toBuilder().columns(newCols);
    builder.order(remapOrder(srcMeta.getOrder(), srcMeta, renameMap));
    builder.proposedOrder(remapOrder(srcMeta.getProposedOrder(), srcMeta, renameMap));
    if (viewToReal != null) {
      builder.rowCount(viewToReal.length).totalRowCount(viewToReal.length);
    }
    cachedMeta = builder.build();
    ownFormat = own;
    // The format catalog or the meta may have changed, so a formatter built earlier must not be
    // reused.
    ownFormatter = null; // rebuilt lazily against the fresh meta on the next getFormatAt
    setMetaData(cachedMeta);
  }

  /**
   * Decides whether view column {@code aViewCol} renders its own format: an added column (no
   * source counterpart) or one carrying a user-set display format (rename-only edits do not
   * count — they keep the source format).
   */
  private boolean rendersOwnFormat(int aViewCol, String aOrigName) {
    if (editLayer.getSourceColumnIndex(aViewCol) < 0) {
      return true;
    }
    ColumnMetaEdit edit = editLayer.getColumnMetaEdit(aOrigName);
    return edit != null && edit.newDisplayFormat() != null;
  }

  private DataTableColumnMeta buildViewColumnMeta(
      int aIndex, String aOrigName, DataTableColumnMeta[] aSrcCols) {
    int srcIdx = editLayer.getSourceColumnIndex(aIndex);
    DataTableColumnMeta base;
    if (srcIdx >= 0) {
      base = aSrcCols[srcIdx];
    } else {
      AddedColumn ac =
          Objects.requireNonNull(
              editLayer.getAddedColumn(aOrigName), () -> "missing AddedColumn for synthetic column " + aOrigName);
      base =
          DataTableColumnMeta.builder()
              .index(aIndex)
              .name(ac.name())
              .label(ac.label())
              .length(ac.length())
              .type(ac.type())
              .displayFormat(ac.displayFormat())
              .build();
    }
    // The view position differs from the source index once columns are added or removed.
    DataTableColumnMeta m = base.withIndex(aIndex);
    ColumnMetaEdit edit = editLayer.getColumnMetaEdit(aOrigName);
    if (edit != null) {
      if (edit.newName() != null) {
        m = m.withName(edit.newName());
      }
      if (edit.newLabel() != null) {
        m = m.withLabel(edit.newLabel());
      }
      if (edit.newDisplayFormat() != null) {
        m = m.withDisplayFormat(edit.newDisplayFormat());
      }
    }
    return m;
  }

  private static @Nullable DataTableOrder remapOrder(
      @Nullable DataTableOrder aOrder,
      DataTableMeta aSourceMeta,
      Map<String, String> aRenameMap) {
    if (aOrder == null || aOrder.getOrderCount() == 0) {
      return aOrder;
    }
    List<DataTableColumnOrder> renamed = new ArrayList<>();
    for (DataTableColumnOrder co : aOrder.getOrders()) {
      String origName = co.getColumn();
      // Goes through the source meta's index lookup, so every ordered column must exist in the
      // source meta.
      String srcName = aSourceMeta.getColumn(aSourceMeta.getColumnIndex(origName)).getName();
      String newName = aRenameMap.getOrDefault(srcName, srcName);
      renamed.add(newName.equals(srcName) ? co : co.toBuilder().column(newName).build());
    }
    return aOrder.toBuilder().orders(renamed.toArray(DataTableColumnOrder[]::new)).build();
  }

  // ---- row identity ----

  @Override
  public long getRowCount() {
    return viewToReal.length;
  }

  @Override
  public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
    long[] m = viewToReal;
    if (aRowIndex < 0 || aRowIndex >= m.length) {
      throw new IndexOutOfBoundsException("row " + aRowIndex);
    }
    long real = m[(int) aRowIndex];
    // Synthetic ids are already real ids; source entries are converted through the source view.
    return EditLayer.isSyntheticAddedRowId(real) ? real : source.getRealRowIndex(real);
  }

  @Override
  public long getDisplayRowIndex(long aRealRowIndex) {
    // Added rows are found by a linear scan of the mapping; the result is -1 when the id is not
    // present.
    if (EditLayer.isSyntheticAddedRowId(aRealRowIndex)) {
      long[] m = viewToReal;
      for (int i = 0; i < m.length; i++) {
        if (m[i] == aRealRowIndex) {
          return i;
        }
      }
      return -1;
    }
    // A negative result from the source, meaning the row is not displayed there, is passed on
    // unchanged.
    long srcView = source.getDisplayRowIndex(aRealRowIndex);
    if (srcView < 0) {
      return srcView;
    }
    long[] m = viewToReal;
    for (int i = 0; i < m.length; i++) {
      if (m[i] == srcView) {
        return i;
      }
    }
    return -1;
  }

  // ---- values ----

  @Override
  public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
    int srcCol = editLayer.getSourceColumnIndex(aColumn);
    boolean syntheticCol = srcCol < 0;
    // Reads viewToReal once so the bounds check and the lookup use the same array.
    return getValueWithMapping(aRow, aColumn, srcCol, syntheticCol, viewToReal);
  }

  private @Nullable Object getValueWithMapping(
      long aRow,
      int aColumn,
      int aSrcCol,
      boolean aSyntheticCol,
      long[] aMapping) {
    if (aRow < 0 || aRow >= aMapping.length) {
      throw new IndexOutOfBoundsException("row " + aRow);
    }
    long mapped = aMapping[(int) aRow];
    // Precedence for an added column: a cell edit first, then the column's default value.
    if (aSyntheticCol) {
      String synthCol = editLayer.getOriginalColumnNameForViewColumn(aColumn);
      // Edits are keyed by real row id, so an edit stays with its row when the source reorders.
      long key =
          EditLayer.isSyntheticAddedRowId(mapped) ? mapped : source.getRealRowIndex(mapped);
      CellEdit edit = editLayer.getCellEdit(key, synthCol);
      if (edit != null) {
        return edit.newValue().getValue();
      }
      AddedColumn ac =
          Objects.requireNonNull(
              editLayer.getAddedColumn(synthCol),
              () -> "missing AddedColumn for synthetic column " + synthCol);
      return ac.defaultValue().getValue();
    }
    // An added row has no source cell, so an unedited cell falls back to the type default.
    if (EditLayer.isSyntheticAddedRowId(mapped)) {
      String origCol = originalColumnNames[aSrcCol];
      CellEdit edit = editLayer.getCellEdit(mapped, origCol);
      if (edit != null) {
        return edit.newValue().getValue();
      }
      return DataValueSupport.defaultForType(source.getMetaData().getColumn(aSrcCol).getType())
          .getValue();
    }
    // A source cell: an edit overrides it, otherwise the source value is read at the source view
    // index.
    String origCol = originalColumnNames[aSrcCol];
    long realRow = source.getRealRowIndex(mapped);
    CellEdit edit = editLayer.getCellEdit(realRow, origCol);
    if (edit != null) {
      return edit.newValue().getValue();
    }
    return source.getValue(mapped, aSrcCol);
  }

  @Override
  public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
    long[] mapping = viewToReal;
    if (aRow < 0 || aRow >= mapping.length) {
      throw new IndexOutOfBoundsException("row " + aRow);
    }
    if (aColumn < 0 || aColumn >= getColumnCount()) {
      throw new IndexOutOfBoundsException("column " + aColumn);
    }
    int srcCol = editLayer.getSourceColumnIndex(aColumn);
    long mapped = mapping[(int) aRow];
    // Added columns and added rows always count as supplied, because a value comes from an edit or
    // a default.
    if (srcCol < 0 || EditLayer.isSyntheticAddedRowId(mapped)) {
      return true;
    }
    if (editLayer.getCellEdit(source.getRealRowIndex(mapped), originalColumnNames[srcCol])
        != null) {
      return true;
    }
    return source.isSupplied(mapped, srcCol);
  }

  @Override
  public IDataValue getDataValue(long aRow, int aColumn) {
    int srcCol = editLayer.getSourceColumnIndex(aColumn);
    boolean syntheticCol = srcCol < 0;
    return getDataValueWithMapping(aRow, aColumn, srcCol, syntheticCol, viewToReal);
  }

  private IDataValue getDataValueWithMapping(
      long aRow, int aColumn, int aSrcCol, boolean aSyntheticCol, long[] aMapping) {
    if (aRow < 0 || aRow >= aMapping.length) {
      throw new IndexOutOfBoundsException("row " + aRow);
    }
    long mapped = aMapping[(int) aRow];
    if (aSyntheticCol) {
      String synthCol = editLayer.getOriginalColumnNameForViewColumn(aColumn);
      long key =
          EditLayer.isSyntheticAddedRowId(mapped) ? mapped : source.getRealRowIndex(mapped);
      CellEdit edit = editLayer.getCellEdit(key, synthCol);
      if (edit != null) {
        return edit.newValue();
      }
      AddedColumn ac =
          Objects.requireNonNull(
              editLayer.getAddedColumn(synthCol),
              () -> "missing AddedColumn for synthetic column " + synthCol);
      return ac.defaultValue();
    }
    if (EditLayer.isSyntheticAddedRowId(mapped)) {
      String origCol = originalColumnNames[aSrcCol];
      CellEdit edit = editLayer.getCellEdit(mapped, origCol);
      if (edit != null) {
        return edit.newValue();
      }
      return DataValueSupport.defaultForType(source.getMetaData().getColumn(aSrcCol).getType());
    }
    String origCol = originalColumnNames[aSrcCol];
    long realRow = source.getRealRowIndex(mapped);
    CellEdit edit = editLayer.getCellEdit(realRow, origCol);
    if (edit != null) {
      return edit.newValue();
    }
    return source.getDataValue(mapped, aSrcCol);
  }

  @Override
  public IDataValue getDataValue(long aRow, int aColumn, boolean aFormatted) {
    if (!aFormatted) {
      return getDataValue(aRow, aColumn);
    }
    return getFormattedDataValue(aRow, aColumn);
  }

  @Override
  public DataValueFormatted getFormattedDataValue(long aRow, int aColumn)
      throws IndexOutOfBoundsException {
    IDataValue nativeValue = getDataValue(aRow, aColumn);
    IDataFormat fmt = getFormatAt(aColumn);
    if (fmt == null) {
      fmt = ToStringFormat.INSTANCE;
    }
    String formatted = fmt.getFormatted(nativeValue);
    return new DataValueFormatted(nativeValue, formatted);
  }

  // ---- format ----

  /** Returns the {@link IFormatCatalog} of the wrapped source; this view always delegates. */
  @Override
  public @Nullable IFormatCatalog getFormatCatalog() {
    return source.getFormatCatalog();
  }

  @Override
  public @Nullable IDataFormat getFormatAt(int aColumn) {
    // own-format columns resolve their format from the merged column meta, not from the source.
    if (aColumn >= 0 && ownFormat.get(aColumn)) {
      IFormatCatalog catalog = getFormatCatalog();
      DataTableValueFormatter f = ownFormatter;
      // Compared by identity, so a different catalog instance gets a fresh formatter.
      if (f == null || f.getFormatCatalog() != catalog) {
        f = new DataTableValueFormatter(catalog);
        ownFormatter = f;
      }
      // Uses the merged meta, so a user-set display format takes effect instead of the source's.
      return f.getFormatFor(getMetaData().getColumn(aColumn));
    }
    int srcCol = editLayer.getSourceColumnIndex(aColumn);
    if (srcCol >= 0) {
      return source.getFormatAt(srcCol);
    }
    // Null makes getFormattedDataValue fall back to ToStringFormat.
    return null;
  }

  // ---- capture original ----

  /**
   * Returns the original {@link IDataValue} of a source cell, <em>before</em> any edit overlay is
   * applied.
   *
   * @param aRealRow the real row index (as returned by {@link #getRealRowIndex(long)})
   * @param aColumn the source column index
   * @return the pre-edit value at that cell
   */
  public IDataValue captureOriginal(long aRealRow, int aColumn) {
    return DataValueSupport.getAsDataValue(
        readSourceByRealRow(source, aRealRow, aColumn),
        source.getMetaData().getColumn(aColumn).getType());
  }

  /**
   * Reads a cell of a source table by the real row id the edit layer works with — the current view
   * row is derived from the source itself.
   */
  private static @Nullable Object readSourceByRealRow(
      IDataTable aSource, long aRealRow, int aColumn) {
    // Throws when the real row is not currently displayed by the source.
    long view = aSource.getDisplayRowIndex(aRealRow);
    if (view < 0) {
      throw new IndexOutOfBoundsException(
          "no displayed row for real row " + aRealRow + " in the source view");
    }
    return aSource.getValue(view, aColumn);
  }

  // ---- enumeration ----

  /**
   * Returns the source column indices that have at least one {@link CellEdit} in the {@link
   * EditLayer}.
   */
  public List<Integer> getEditedColumnIndices() {
    List<Integer> res = new ArrayList<>();
    for (int i = 0; i < originalColumnNames.length; i++) {
      // Covers source columns only; edits on added columns are not reported here.
      if (editLayer.hasCellEditsForColumn(originalColumnNames[i])) {
        res.add(i);
      }
    }
    return res;
  }

  // ---- format judge ----

  /**
   * Flags column metas whose display format cannot be resolved against the format catalog. The
   * named-format probe of the catalog runs at most once per judge, and only when a column has a
   * display format.
   */
  private static final class FormatJudge {
    private final @Nullable IFormatCatalog catalog;
    private @Nullable Boolean namedFormats; // probed lazily

    FormatJudge(@Nullable IFormatCatalog aCatalog) {
      catalog = aCatalog;
    }

    DataTableColumnMeta flag(DataTableColumnMeta aMeta) {
      String reason = null;
      // With a blank or null format the reason stays null, but the flags are still written through
      // withFormatFlags.
      if (!CDT.isBlankOrNull(aMeta.getDisplayFormat())) {
        if (namedFormats == null) {
          namedFormats = UnmappedValueScanner.hasNamedFormats(catalog);
        }
        reason =
            UnmappedValueScanner.displayFormatUnavailableReason(
                aMeta.getDisplayFormat(), aMeta.getType(), catalog, namedFormats);
      }
      return UnmappedValueScanner.withFormatFlags(aMeta, reason, false);
    }
  }
}
