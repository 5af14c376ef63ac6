package net.ralsania.datatable.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.stream.LongStream;

import lombok.NonNull;

import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The in-memory edit layer of an <em>editable</em> dataset.
 *
 * <p>
 * An {@link EditLayer} holds the <strong>uncommitted modifications</strong> made to a dataset: cell-level value edits, deleted rows, added rows, added
 * columns and per-column metadata overrides. This layer never modifies the source data itself.
 * </p>
 *
 * <p>
 * The layer is <strong>pure model logic</strong> with no Swing dependency, so it is fully usable headless. Values are supplied and produced as
 * {@link IDataValue}; converting to and from display representations is the caller's responsibility.
 * </p>
 *
 * <h2>Addressing model</h2>
 * <p>
 * Edits are stored keyed by <em>original</em> (source) coordinates - {@code (real row index, original column name)} - so that reordering or filtering
 * the view does not invalidate stored edits.
 * </p>
 *
 * <h2>Added rows</h2>
 * <p>
 * Added rows are identified by a synthetic {@code long} id minted downwards starting at {@link #SYNTHETIC_ID_BASE}; ids at or above
 * {@code Long.MAX_VALUE / 2} are treated as synthetic, so they do not collide with real row indices.
 * </p>
 *
 * <h2>Added columns</h2>
 * <p>
 * Added columns are identified by a synthetic {@linkplain #SYNTHETIC_COLUMN_PREFIX name} of the form {@code __ralsania_added_col_<n>__} (incrementing per
 * layer instance). An added column is placed relative to an {@link InsertAnchor anchor} in a <em>column-level</em> mapping;
 * {@link #getSourceColumnIndex(int)} returns {@code -1} for added columns.
 * </p>
 *
 * <h2>Thread safety</h2>
 * <p>
 * Every mutation and compound read is guarded by an internal {@code lock}; the change {@link EditLayerEvent event} is fired while that lock is held.
 * {@link #getColumnCount()}, {@link #getOriginalColumnName(int)} and {@link #captureOriginal(long, int)} are lock-free (construction-time data).
 * {@link #setCellEdit} preserves an existing cell's <em>original</em> across overwrites (its {@code originalValue} argument only applies on first edit).
 * </p>
 */
public class EditLayer {

	private static final System.Logger LOGGER = System.getLogger(EditLayer.class.getName());

	/**
	 * Lock guarding every mutating/compound read of this layer's stores.
	 */
	private final Object lock = new Object();

	/**
	 * Cell-level edit overlays, keyed by {@code (real row, original column)}.
	 */
	private final Map<CellKey, CellEdit> cellEdits = new HashMap<>();

	/**
	 * Deleted row ids, in marking order.
	 */
	private final Set<Long> deletedRows = new LinkedHashSet<>();
	/**
	 * Per-original-column metadata overrides, keyed by original (source) column name.
	 */
	private final Map<String, ColumnMetaEdit> metaEdits = new HashMap<>();

	/**
	 * A row added in the in-memory layer. {@code syntheticId} is the layer-assigned row id; {@code insertAfter} is the position the row is placed after.
	 *
	 * @param syntheticId
	 *            the layer-assigned row id; at most {@link EditLayer#SYNTHETIC_ID_BASE}
	 * @param insertAfter
	 *            the position the row is placed after
	 */
	public record AddedRow(long syntheticId, long insertAfter) {
	}

	/**
	 * Rows added to the dataset, in add order. Their cells live in {@link #cellEdits} under their synthetic id.
	 */
	private final List<AddedRow> addedRows = new ArrayList<>();

	/**
	 * Mints the next synthetic id. Starts at the base and decrements.
	 */
	private final AtomicLong nextSyntheticId = new AtomicLong(SYNTHETIC_ID_BASE);

	/**
	 * The first synthetic added-row id; later ids count down from it.
	 */
	public static final long SYNTHETIC_ID_BASE = Long.MAX_VALUE;

	/**
	 * Prefix of every synthetic (layer-assigned) added-column name. Names are {@code __ralsania_added_col_<n>__} with a trailing {@code __} closing the
	 * decimal counter.
	 */
	public static final String SYNTHETIC_COLUMN_PREFIX = "__ralsania_added_col_";
	private static final String SYNTHETIC_COLUMN_SUFFIX = "__";

	/**
	 * Columns added to the dataset, keyed by their layer-unique synthetic name (insertion-ordered). Their cells live in {@link #cellEdits} under that
	 * synthetic name (an added column's cells are addressed by its synthetic name via the existing
	 * {@code net.ralsania.datatable.edit.CellKey#originalColumnName()} keying).
	 */
	private final Map<String, AddedColumn> addedColumns = new LinkedHashMap<>();

	/**
	 * Mints the next synthetic column-name counter. Starts at 1.
	 */
	private final AtomicLong nextSyntheticColumnNumber = new AtomicLong(1);

	/**
	 * The ordered, per-view-column composition of the current live columns: index = view column, value &gt;= 0 = a real source-column index; value
	 * {@code -1} = an added column, whose synthetic name is {@link #viewToOrigName}{@code [view]}.
	 */
	private volatile int[] viewToSrcCol;

	/**
	 * Parallel to {@link #viewToSrcCol}: the <em>original-coordinate column name</em> (the {@code CellKey#originalColumnName()} keying) at each view column - the source column's original name, or an added column's synthetic name.
	 */
	private volatile String[] viewToOrigName;

	/**
	 * Listeners, notified upon every edit mutation.
	 */
	private final CopyOnWriteArrayList<EditLayerListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Snapshot of the dataset's original column names, in source order (index = original column index).
	 */
	private final String[] originalColumnNames;

	/**
	 * Value-resolution callback for the layer: maps {@code (realRow, originalColumnIndex)} to the base value at that original coordinate.
	 */
	private final BiFunction<Long, Integer, IDataValue> originalValueProvider;

	/**
	 * Creates an edit layer over the given original column set.
	 *
	 * @param aOriginalColumnNames
	 *            the original column names, in source order
	 * @param aOriginalValueProvider
	 *            resolves an original-coordinate value as {@code (realRow, originalColumnIndex)}
	 */
	public EditLayer(@NonNull String[] aOriginalColumnNames, @NonNull BiFunction<Long, Integer, IDataValue> aOriginalValueProvider) {
		// Copied so later changes to the caller's array cannot alter names that lock-free readers
		// and the mapping rely on.
		originalColumnNames = aOriginalColumnNames.clone();
		originalValueProvider = aOriginalValueProvider;
		// Builds the initial identity mapping, so the view column count equals the original column
		// count before any column is added.
		rebuildColumnMapping();
	}

	/**
	 * The original source column name at the given original column index.
	 *
	 * @param aColumnIndex
	 *            original column index (0-based)
	 * @return the original column name
	 */
	public String getOriginalColumnName(int aColumnIndex) {
		return originalColumnNames[aColumnIndex];
	}

	/**
	 * The number of original columns.
	 *
	 * @return column count
	 */
	public int getColumnCount() {
		return originalColumnNames.length;
	}

	/**
	 * Captures the <em>original</em> value at an original coordinate, resolved through the layer's original-value provider.
	 *
	 * <p>
	 * A synthetic added row ({@linkplain #isSyntheticAddedRowId added-row id}) has <em>no</em> source value, so this returns a {@code MISSING} value
	 * rather than consulting the provider.
	 * </p>
	 *
	 * @param aRealRow
	 *            the row (may be a synthetic added-row id)
	 * @param aColumnIndex
	 *            original column index
	 * @return the original value, or a {@code MISSING} value for a synthetic added row
	 */
	public IDataValue captureOriginal(long aRealRow, int aColumnIndex) {
		// Added rows have no source data, so the provider is only ever asked about real rows. This
		// check and the provider call run without the lock.
		if (isSyntheticAddedRowId(aRealRow)) {
			return new DataValueMissing(MissingValue.MIS);
		}
		return originalValueProvider.apply(aRealRow, aColumnIndex);
	}

	/**
	 * Sets (overwrites) the edit for a cell, keyed by original coordinates.
	 *
	 * <p>
	 * The {@code originalValue} argument is used only on the cell's <em>first</em> edit; on later overwrites the overlay keeps the original recorded
	 * the first time.
	 * </p>
	 *
	 * @param aRealRow
	 *            the row (real or synthetic added-row id)
	 * @param aOrigColumn
	 *            the original column name
	 * @param aNewValue
	 *            the new edited value
	 * @param aOriginalValue
	 *            the pre-edit original; used only if the cell had no prior edit
	 */
	public void setCellEdit(long aRealRow, @NonNull String aOrigColumn, @NonNull IDataValue aNewValue, @NonNull IDataValue aOriginalValue) {
		synchronized (lock) {
			final CellKey key = new CellKey(aRealRow, aOrigColumn);
			final CellEdit existing = cellEdits.get(key);
			// Keeps the original recorded on the first edit, so repeated overwrites still revert
			// to the true pre-edit value.
			final IDataValue orig = (existing != null) ? existing.originalValue() : aOriginalValue;
			cellEdits.put(key, new CellEdit(orig, aNewValue));
			// Fires on every set, even when the new value equals the current one.
			fire(new EditLayerEvent(this, EditLayerEvent.Type.CELL_EDIT_SET, aRealRow, aOrigColumn));
		}
	}

	/**
	 * Removes a cell's edit overlay (the cell reverts to its original value).
	 *
	 * @param aRealRow
	 *            the row
	 * @param aOrigColumn
	 *            the original column name
	 */
	public void clearCellEdit(long aRealRow, @NonNull String aOrigColumn) {
		synchronized (lock) {
			if (cellEdits.remove(new CellKey(aRealRow, aOrigColumn)) != null) {
				fire(new EditLayerEvent(this, EditLayerEvent.Type.CELL_EDIT_CLEARED, aRealRow, aOrigColumn));
			}
		}
	}

	/**
	 * The edit overlay for a cell, or {@code null} when the cell is unedited.
	 *
	 * @param aRealRow
	 *            the row
	 * @param aOrigColumn
	 *            the original column name
	 * @return the {@link CellEdit}, or {@code null}
	 */
	public @Nullable CellEdit getCellEdit(long aRealRow, @NonNull String aOrigColumn) {
		synchronized (lock) {
			return cellEdits.get(new CellKey(aRealRow, aOrigColumn));
		}
	}

	/**
	 * An unmodifiable snapshot of all cell edit overlays.
	 *
	 * @return the cell edits, keyed by {@link CellKey}
	 */
	public Map<CellKey, CellEdit> getCellEdits() {
		synchronized (lock) {
			// The keys and map are a copy taken under the lock, but the CellEdit values are the
			// same instances as in the layer.
			return Collections.unmodifiableMap(new HashMap<>(cellEdits));
		}
	}

	/**
	 * Removes every cell edit overlay on the given original column.
	 *
	 * @param aOrigColumn
	 *            the original column name
	 */
	public void clearCellEditsForColumn(@NonNull String aOrigColumn) {
		synchronized (lock) {
			// removeIf on the key set removes the matching entries from the map itself. A single
			// event with row -1 covers the whole column.
			final boolean changed = cellEdits.keySet().removeIf(k -> k.originalColumnName().equals(aOrigColumn));
			if (changed) {
				fire(new EditLayerEvent(this, EditLayerEvent.Type.CELL_EDIT_CLEARED, -1, aOrigColumn));
			}
		}
	}

	/**
	 * Marks a real row deleted.
	 *
	 * @param aRealRow
	 *            the real (source) row index
	 */
	public void markRowDeleted(long aRealRow) {
		synchronized (lock) {
			// Set.add returns false for an already-deleted row, so marking it again fires no
			// event.
			if (deletedRows.add(aRealRow)) {
				fire(new EditLayerEvent(this, EditLayerEvent.Type.ROW_DELETED, aRealRow, null));
			}
		}
	}

	/**
	 * Un-marks a real row that was previously {@linkplain #markRowDeleted deleted} (a no-op if it was not deleted).
	 *
	 * @param aRealRow
	 *            the real (source) row index
	 */
	public void unmarkRowDeleted(long aRealRow) {
		synchronized (lock) {
			if (deletedRows.remove(aRealRow)) {
				fire(new EditLayerEvent(this, EditLayerEvent.Type.ROW_UNDELETED, aRealRow, null));
			}
		}
	}

	/**
	 * Tells whether a real row is marked deleted.
	 *
	 * @param aRealRow
	 *            the real (source) row index
	 * @return {@code true} when deleted
	 */
	public boolean isRowDeleted(long aRealRow) {
		synchronized (lock) {
			return deletedRows.contains(aRealRow);
		}
	}

	/**
	 * The number of deleted real rows.
	 *
	 * @return deleted-row count
	 */
	public int getDeletedRowCount() {
		synchronized (lock) {
			return deletedRows.size();
		}
	}

	/**
	 * The real row indices marked {@linkplain #isRowDeleted(long) deleted}, in marking order.
	 *
	 * <p>
	 * Returned as a sequential {@link LongStream} over a snapshot taken under the internal {@code lock}, so later changes to the layer do not affect
	 * the stream.
	 * </p>
	 *
	 * <p>
	 * An empty stream is returned when no row is marked deleted - never {@code null}.
	 * </p>
	 *
	 * @return the deleted real row indices, in marking order
	 */
	public LongStream getDeletedRows() {
		synchronized (lock) {
			// The ids are copied under the lock; the returned stream runs outside it.
			final long[] out = deletedRows.stream().mapToLong(Long::longValue).toArray();
			return LongStream.of(out);
		}
	}

	/**
	 * Whether a row id is a synthetic added-row id rather than a real row index.
	 *
	 * @param aRowId
	 *            a row id
	 * @return {@code true} for a synthetic added-row id
	 */
	public static boolean isSyntheticAddedRowId(long aRowId) {
		// Added-row ids count down from Long.MAX_VALUE, so every id at or above half of it
		// (4611686018427387903) is treated as synthetic. Real row indices must stay below that
		// bound, or they would be taken for added rows.
		return aRowId >= (Long.MAX_VALUE / 2);
	}

	/**
	 * Adds a new (empty) row, returning its synthetic row id.
	 *
	 * @param aInsertAfterRealRow
	 *            the real row the new row is placed after
	 * @return the new row's synthetic id
	 */
	public long addRow(long aInsertAfterRealRow) {
		synchronized (lock) {
			// getAndDecrement returns the value before decrementing. The first added row therefore
			// gets Long.MAX_VALUE, the second Long.MAX_VALUE - 1, and so on.
			final long id = nextSyntheticId.getAndDecrement();
			addedRows.add(new AddedRow(id, aInsertAfterRealRow));
			fire(new EditLayerEvent(this, EditLayerEvent.Type.ROW_ADDED, id, null));
			return id;
		}
	}

	/**
	 * Re-registers an already-materialised added row, preserving the given synthetic id.
	 *
	 * @param aRow
	 *            the added row to re-register
	 */
	protected void addRowFromRecord(@NonNull AddedRow aRow) {
		synchronized (lock) {
			addedRows.add(aRow);
			// Moves the counter below the re-registered id so a later addRow cannot mint it again.
			// Example: counter at MAX, record id MAX - 5, counter becomes MAX - 6. An id above the
			// counter is already in the used range and leaves it unchanged.
			if (aRow.syntheticId() <= nextSyntheticId.get()) {
				nextSyntheticId.set(aRow.syntheticId() - 1);
			}
			fire(new EditLayerEvent(this, EditLayerEvent.Type.ROW_ADDED, aRow.syntheticId(), null));
		}
	}

	/**
	 * Removes a previously added row (and its cell overlays).
	 *
	 * @param aSyntheticId
	 *            the synthetic row id returned by {@link #addRow(long)}
	 */
	public void removeAddedRow(long aSyntheticId) {
		synchronized (lock) {
			final boolean removed = addedRows.removeIf(r -> r.syntheticId() == aSyntheticId);
			if (removed) {
				// Drops the row's cell overlays and any deletion mark for its id. The id counter
				// is not moved back, so the id is never minted again.
				cellEdits.keySet().removeIf(k -> k.realRowIndex() == aSyntheticId);
				deletedRows.remove(aSyntheticId);
				fire(new EditLayerEvent(this, EditLayerEvent.Type.ROW_ADD_REMOVED, aSyntheticId, null));
			}
		}
	}

	/**
	 * Tells whether a synthetic id refers to an added row.
	 *
	 * @param aRow
	 *            a row id
	 * @return {@code true} when {@code aRow} is a currently-added synthetic row id
	 */
	public boolean isRowAdded(long aRow) {
		// Real row indices skip the lock, because they can never be added rows.
		if (!isSyntheticAddedRowId(aRow)) {
			return false;
		}
		synchronized (lock) {
			for (final AddedRow r : addedRows) {
				if (r.syntheticId() == aRow) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * An unmodifiable snapshot of the added rows, in add order.
	 *
	 * @return added rows
	 */
	public List<AddedRow> getAddedRows() {
		synchronized (lock) {
			return Collections.unmodifiableList(new ArrayList<>(addedRows));
		}
	}

	/**
	 * The position a given added row is placed after, or {@code -1} when {@code aRow} is not an added row of this layer.
	 *
	 * @param aRow
	 *            a synthetic added-row id
	 * @return the recorded insert-after position, or {@code -1} when not an added row
	 */
	public long getInsertAfter(long aRow) {
		synchronized (lock) {
			for (final AddedRow r : addedRows) {
				if (r.syntheticId() == aRow) {
					return r.insertAfter();
				}
			}
			return -1;
		}
	}

	/**
	 * The number of added rows.
	 *
	 * @return added-row count
	 */
	public int getAddedRowCount() {
		synchronized (lock) {
			return addedRows.size();
		}
	}

	// ----- Added columns -----

	/**
	 * Adds a new column, minting its synthetic name, and returns it.
	 *
	 * @param aName
	 *            the new column's name
	 * @param aLabel
	 *            the new column's label (may be {@code null})
	 * @param aType
	 *            the new column's data type
	 * @param aLength
	 *            the new column's length
	 * @param aDisplayFormat
	 *            the new column's display format (may be {@code null})
	 * @param aDefaultValue
	 *            the default value of the column
	 * @param aInsertAfter
	 *            where the column is placed in the column order
	 * @return the newly-added column
	 */
	public AddedColumn addColumn(@NonNull String aName, @Nullable String aLabel, @NonNull DataValueType aType, int aLength, @Nullable String aDisplayFormat,
			@NonNull IDataValue aDefaultValue, @NonNull InsertAnchor aInsertAfter) {
		synchronized (lock) {
			// The counter starts at 1, so the first name is "__ralsania_added_col_1__". Each call
			// uses a fresh number, even after removals.
			final String syntheticName = SYNTHETIC_COLUMN_PREFIX + nextSyntheticColumnNumber.getAndIncrement() + SYNTHETIC_COLUMN_SUFFIX;
			final AddedColumn col = new AddedColumn(syntheticName, aName, aLabel, aType, aLength, aDisplayFormat, aDefaultValue, aInsertAfter);
			addedColumns.put(syntheticName, col);
			rebuildColumnMapping();
			// Column-level events carry -1 as the row and the synthetic name as the column.
			fire(new EditLayerEvent(this, EditLayerEvent.Type.COLUMN_ADDED, -1, syntheticName));
			return col;
		}
	}

	/**
	 * Re-registers an already-materialised added column, preserving the given synthetic name. Also advances the synthetic-name counter past any name it
	 * sees so a later {@link #addColumn} never collides.
	 *
	 * @param aColumn
	 *            the added column to re-register
	 */
	protected void addColumnFromRecord(@NonNull AddedColumn aColumn) {
		synchronized (lock) {
			// If an entry with this synthetic name already exists, it is replaced in place and
			// keeps its earlier position in the insertion order, so its place in the rebuilt
			// mapping does not move.
			addedColumns.put(aColumn.syntheticName(), aColumn);
			// Keep the counter ahead of any explicit synthetic name we re-register, so a subsequent
			// addColumn never mints a colliding name.
			final String name = aColumn.syntheticName();
			// A name without both the prefix and the suffix does not advance the counter. A
			// non-numeric middle is swallowed by the catch below, so re-registration still
			// succeeds.
			if (name.startsWith(SYNTHETIC_COLUMN_PREFIX) && name.endsWith(SYNTHETIC_COLUMN_SUFFIX)) {
				// Strips the prefix and the trailing "__" to get the counter text. Example:
				// "__ralsania_added_col_12__" gives "12", and the counter moves to 13 unless it is
				// already past 12.
				final String numericPart = name.substring(SYNTHETIC_COLUMN_PREFIX.length(), name.length() - SYNTHETIC_COLUMN_SUFFIX.length());
				try {
					final long n = Long.parseLong(numericPart);
					if (n >= nextSyntheticColumnNumber.get()) {
						nextSyntheticColumnNumber.set(n + 1);
					}
				} catch (NumberFormatException ignored) {
				}
			}
			rebuildColumnMapping();
			fire(new EditLayerEvent(this, EditLayerEvent.Type.COLUMN_ADDED, -1, aColumn.syntheticName()));
		}
	}

	/**
	 * Removes a previously added column (and every cell overlay it owns).
	 *
	 * @param aSyntheticName
	 *            the synthetic column name returned by {@link #addColumn}
	 */
	public void removeAddedColumn(@NonNull String aSyntheticName) {
		synchronized (lock) {
			if (addedColumns.remove(aSyntheticName) != null) {
				// Drop every cell overlay owned by the removed (added-only) column.
				cellEdits.keySet().removeIf(k -> k.originalColumnName().equals(aSyntheticName));
				// Drop any column meta edit keyed by the added column's synthetic name too; a
				// real (source) column's meta edits are keyed by its ORIGINAL name and are
				// deliberately left untouched.
				metaEdits.remove(aSyntheticName);
				// Rebuilding re-resolves every remaining anchor. A column anchored on the removed
				// column therefore moves to the end.
				rebuildColumnMapping();
				fire(new EditLayerEvent(this, EditLayerEvent.Type.COLUMN_ADD_REMOVED, -1, aSyntheticName));
			}
		}
	}

	/**
	 * Tells whether an original column name is the synthetic name of an added column.
	 *
	 * @param aOrigColumnName
	 *            an original column name
	 * @return {@code true} when it is a currently-added synthetic column name
	 */
	public boolean isAddedColumn(@NonNull String aOrigColumnName) {
		synchronized (lock) {
			return addedColumns.containsKey(aOrigColumnName);
		}
	}

	/**
	 * The added column for a synthetic name, or {@code null} when it is not an added column.
	 *
	 * @param aSyntheticName
	 *            a synthetic column name
	 * @return the added column, or {@code null}
	 */
	public @Nullable AddedColumn getAddedColumn(@NonNull String aSyntheticName) {
		synchronized (lock) {
			return addedColumns.get(aSyntheticName);
		}
	}

	/**
	 * An unmodifiable snapshot of the added columns, in add order.
	 *
	 * @return added columns
	 */
	public List<AddedColumn> getAddedColumns() {
		synchronized (lock) {
			return Collections.unmodifiableList(new ArrayList<>(addedColumns.values()));
		}
	}

	/**
	 * The number of added columns.
	 *
	 * @return added-column count
	 */
	public int getAddedColumnCount() {
		synchronized (lock) {
			return addedColumns.size();
		}
	}

	// ----- Column mapping -----

	/**
	 * The total number of live view columns: every original column plus every added column.
	 *
	 * @return view column count
	 */
	public int getViewColumnCount() {
		synchronized (lock) {
			// The length includes added columns, so it can exceed getColumnCount().
			return viewToSrcCol.length;
		}
	}

	/**
	 * The original-coordinate column name at a view column - the {@code CellKey#originalColumnName()} key for a cell edit on that column (the source
	 * column's original name, or an added column's synthetic name).
	 *
	 * @param aViewCol
	 *            the view column
	 * @return the original-coordinate column name
	 */
	public String getOriginalColumnNameForViewColumn(int aViewCol) {
		synchronized (lock) {
			return viewToOrigName[aViewCol];
		}
	}

	/**
	 * The original (source) column index to read for a view column, or {@code -1} when the view column is an added column. An out-of-range view
	 * column is returned unchanged.
	 *
	 * @param aViewCol
	 *            the view column
	 * @return the source column index, {@code -1} for an added column, or {@code aViewCol} when out of range
	 */
	public int getSourceColumnIndex(int aViewCol) {
		synchronized (lock) {
			final int[] map = viewToSrcCol;
			if (aViewCol < 0 || aViewCol >= map.length) {
				// Out-of-range input is returned as is, so a caller passing -1 gets -1, the same
				// value as for an added column.
				return aViewCol;
			}
			return map[aViewCol];
		}
	}

	/**
	 * Tells whether a view column is an added column.
	 *
	 * @param aViewCol
	 *            the view column
	 * @return {@code true} for an added column
	 */
	public boolean isAddedColumn(int aViewCol) {
		synchronized (lock) {
			final int[] map = viewToSrcCol;
			return aViewCol >= 0 && aViewCol < map.length && map[aViewCol] < 0;
		}
	}

	/**
	 * The added column at a view column, or {@code null} when the view column is a real source column.
	 *
	 * @param aViewCol
	 *            the view column
	 * @return the added column, or {@code null}
	 */
	public @Nullable AddedColumn getAddedColumn(int aViewCol) {
		synchronized (lock) {
			final int[] map = viewToSrcCol;
			if (aViewCol < 0 || aViewCol >= map.length || map[aViewCol] >= 0) {
				return null;
			}
			// For an added view column, viewToOrigName holds its synthetic name, which is the key
			// in addedColumns.
			return addedColumns.get(viewToOrigName[aViewCol]);
		}
	}

	/**
	 * Rebuilds the column mapping from the original columns plus all added columns: the original columns are laid down in source order, then each added
	 * column (in add order) is inserted at the resolved position of its anchor among the columns built so far, falling back to the end when the anchor
	 * does not resolve. A real source column maps to its source index; an added column maps to {@code -1}.
	 */
	private void rebuildColumnMapping() {
		final int srcCols = originalColumnNames.length;
		final int total = srcCols + addedColumns.size();
		final int[] srcMap = new int[total];
		final String[] nameMap = new String[total];
		int n = 0;
		// Lay down the original columns in source order.
		for (int i = 0; i < srcCols; i++) {
			srcMap[n] = i;
			nameMap[n] = originalColumnNames[i];
			n++;
		}
		// Place each added column at its anchor's resolved position among the columns built so far:
		// a column anchored after "c" lands immediately to c's right.
		for (final AddedColumn ac : addedColumns.values()) {
			// Anchors resolve only against columns placed so far, in add order. An anchor naming
			// an added column that comes later in add order, or one that was removed, falls back
			// to the end. Example: source A,B,C, then X after A, then Y after A, gives A,Y,X,B,C.
			final int pos = resolveInsertPosition(ac.insertAfter(), srcMap, nameMap, n);
			// Shift the tail [pos..n) right by one to make room, then place the added column.
			if (pos < n) {
				System.arraycopy(srcMap, pos, srcMap, pos + 1, n - pos);
				System.arraycopy(nameMap, pos, nameMap, pos + 1, n - pos);
			}
			srcMap[pos] = -1;
			nameMap[pos] = ac.syntheticName();
			n++;
		}
		// Both arrays are filled completely before being published. The readers shown here take
		// the lock, so they see the two arrays as a matching pair.
		this.viewToSrcCol = srcMap;
		this.viewToOrigName = nameMap;
	}

	/**
	 * Resolves an {@link InsertAnchor} to the view position the new column is inserted at, among the first {@code n} columns built so far. An anchor whose target
	 * is not present resolves to {@code n} (append at end). {@code srcMap[i] >= 0} tags a real source column by its original index; {@code srcMap[i] <
	 * 0} tags an added column by its name in {@code nameMap[i]}.
	 *
	 * @param aAnchor
	 *            the insert anchor to resolve
	 * @param srcMap
	 *            the view so far: {@code srcMap[i] >= 0} real source column (by original index), {@code srcMap[i] < 0} added column (by {@code nameMap[i]})
	 * @param nameMap
	 *            parallel to {@code srcMap}: added-column names
	 * @param n
	 *            the number of columns built so far
	 * @return the view position to insert at, in {@code [0..n]}
	 */
	private static int resolveInsertPosition(InsertAnchor aAnchor, int[] srcMap, String[] nameMap, int n) {
		return switch (aAnchor) {
			case InsertAnchor.End e -> n;
			case InsertAnchor.SourceCol s -> {
				final int src = s.sourceColumnIndex();
				for (int i = 0; i < n; i++) {
					if (srcMap[i] == src) {
						// The new column goes immediately to the right of its anchor, ahead of
						// anything already placed there.
						yield i + 1;
					}
				}
				// Source column not present - fall back to the end.
				yield n;
			}
			case InsertAnchor.SyntheticCol sc -> {
				final String name = sc.syntheticName();
				for (int i = 0; i < n; i++) {
					// Requiring srcMap[i] < 0 keeps a source column whose original name equals the
					// synthetic name from matching.
					if (srcMap[i] < 0 && name.equals(nameMap[i])) {
						yield i + 1;
					}
				}
				// Anchor column not (yet) present - fall back to the end.
				yield n;
			}
		};
	}

	/**
	 * Whether an original column name is a layer-assigned added-column synthetic name.
	 *
	 * @param aOrigColumnName
	 *            an original column name
	 * @return {@code true} for a layer-assigned synthetic column name
	 */
	public static boolean isSyntheticAddedColumnName(String aOrigColumnName) {
		// Only the prefix is checked, so a name counts as synthetic even if it lacks the suffix or
		// the column has been removed.
		return aOrigColumnName != null && aOrigColumnName.startsWith(SYNTHETIC_COLUMN_PREFIX);
	}

	/**
	 * Builds an {@link InsertAnchor} placing a new column immediately after the given source column.
	 *
	 * @param aSourceColumnIndex
	 *            the source column index to place after
	 * @return the anchor
	 */
	public static InsertAnchor anchorAfterSourceCol(int aSourceColumnIndex) {
		return new InsertAnchor.SourceCol(aSourceColumnIndex);
	}

	/**
	 * Builds an {@link InsertAnchor} placing a new column immediately after the given added column.
	 *
	 * @param aSyntheticName
	 *            the synthetic name of the added column to place after
	 * @return the anchor
	 */
	public static InsertAnchor anchorAfterSyntheticCol(@NonNull String aSyntheticName) {
		return new InsertAnchor.SyntheticCol(aSyntheticName);
	}

	/**
	 * Builds an {@link InsertAnchor} placing a new column at the end of the column order.
	 *
	 * @return the anchor
	 */
	public static InsertAnchor anchorAtEnd() {
		return new InsertAnchor.End();
	}

	/**
	 * Sets the per-column metadata edit overlay (name and label) for an original column.
	 *
	 * <p>
	 * When the resulting overlay is {@linkplain ColumnMetaEdit#isEmpty() empty}, any existing overlay for the column is removed instead.
	 * </p>
	 *
	 * @param aOrigColumn
	 *            the original column name (accepted case-insensitively when unambiguous, else verbatim - see {@link #resolveOriginalColumn})
	 * @param aNewName
	 *            the replacement column name
	 * @param aNewLabel
	 *            the replacement column label
	 */
	public void setColumnMetaEdit(@NonNull String aOrigColumn, @Nullable String aNewName, @Nullable String aNewLabel) {
		// This passes a null display format, so it also clears any display-format override already
		// set for the column.
		setColumnMetaEdit(aOrigColumn, aNewName, aNewLabel, null);
	}

	/**
	 * Sets the per-column metadata edit overlay for an original column, including the display format.
	 *
	 * <p>
	 * When the resulting overlay is {@linkplain ColumnMetaEdit#isEmpty() empty}, any existing overlay for the column is removed instead (and no event is
	 * fired if there was none).
	 * </p>
	 *
	 * @param aOrigColumn
	 *            the original column name (accepted case-insensitively when unambiguous, else verbatim - see {@link #resolveOriginalColumn})
	 * @param aNewName
	 *            the replacement column name
	 * @param aNewLabel
	 *            the replacement column label
	 * @param aNewDisplayFormat
	 *            the replacement display format
	 */
	public void setColumnMetaEdit(@NonNull String aOrigColumn, @Nullable String aNewName, @Nullable String aNewLabel, @Nullable String aNewDisplayFormat) {
		synchronized (lock) {
			// Resolving first means "age" and "Age" address the same overlay key when only one
			// original column matches.
			final String column = resolveOriginalColumn(aOrigColumn);
			final ColumnMetaEdit edit = new ColumnMetaEdit(aNewName, aNewLabel, aNewDisplayFormat);
			if (edit.isEmpty()) {
				// An empty overlay removes the entry. An event is fired only if an overlay
				// actually existed.
				if (metaEdits.remove(column) != null) {
					fire(new EditLayerEvent(this, EditLayerEvent.Type.COLUMN_META_CHANGED, -1, column));
				}
				return;
			}
			metaEdits.put(column, edit);
			// The new overlay replaces the old one as a whole. Setting only a label drops an
			// earlier name or display-format override.
			fire(new EditLayerEvent(this, EditLayerEvent.Type.COLUMN_META_CHANGED, -1, column));
		}
	}

	/**
	 * Resolves the caller-supplied original column name to the dataset's canonical (exact-cased) original column name, so that metadata edits land on the
	 * same {@link #metaEdits} key regardless of the caller's spelling. Resolution is, in order:
	 * <ol>
	 * <li>an exact (case-sensitive) match to an original column name - that same string;</li>
	 * <li>a <strong>case-insensitive</strong> match to exactly one original column name - that canonical name;</li>
	 * <li>anything else (no original counterpart, e.g. an added column's synthetic name, or an ambiguous match) - the argument verbatim.</li>
	 * </ol>
	 *
	 * @param aOrigColumn
	 *            the caller-supplied column name
	 * @return the canonical (exact-cased) original column name, or {@code aOrigColumn} verbatim when no unique original-name match exists
	 */
	private String resolveOriginalColumn(String aOrigColumn) {
		String match = null;
		for (final String orig : originalColumnNames) {
			// An exact match wins at once, even after a case-insensitive candidate was seen. With
			// originals "Age" and "AGE", "AGE" resolves to itself, while "age" is ambiguous and
			// stays verbatim. With only "Age", "age" resolves to "Age".
			if (orig.equals(aOrigColumn)) {
				return aOrigColumn;
			}
			if (orig.equalsIgnoreCase(aOrigColumn)) {
				if (match != null) {
					// Ambiguous case-insensitive match - refuse to guess, keep the verbatim caller key.
					return aOrigColumn;
				}
				match = orig;
			}
		}
		// No match at all, for example an added column's synthetic name, keeps the caller's key,
		// so meta edits for added columns are stored under their synthetic name.
		return (match != null) ? match : aOrigColumn;
	}

	/**
	 * The per-column metadata edit overlay for an original column, or {@code null} when none is set.
	 *
	 * <p>
	 * The lookup key is resolved exactly as in {@link #setColumnMetaEdit}: an exact (case-sensitive) original-name match is tried first, then a
	 * case-insensitive match to a single original column (see {@link #resolveOriginalColumn}).
	 * </p>
	 *
	 * @param aOrigColumn
	 *            the original column name (accepted case-insensitively when unambiguous, else verbatim - same rules as {@link #setColumnMetaEdit})
	 * @return the {@link ColumnMetaEdit}, or {@code null}
	 */
	public @Nullable ColumnMetaEdit getColumnMetaEdit(@NonNull String aOrigColumn) {
		synchronized (lock) {
			return metaEdits.get(resolveOriginalColumn(aOrigColumn));
		}
	}

	/**
	 * An unmodifiable snapshot of all per-column metadata edit overlays.
	 *
	 * @return the metadata edits, keyed by original column name
	 */
	public Map<String, ColumnMetaEdit> getColumnMetaEdits() {
		synchronized (lock) {
			return Collections.unmodifiableMap(new HashMap<>(metaEdits));
		}
	}

	/**
	 * Tells whether the layer holds any edit at all.
	 *
	 * @return {@code true} when there is at least one cell edit, deletion, meta edit, added row or added column
	 */
	public boolean hasEdits() {
		synchronized (lock) {
			return !cellEdits.isEmpty() || !deletedRows.isEmpty() || !metaEdits.isEmpty() || !addedRows.isEmpty() || !addedColumns.isEmpty();
		}
	}

	/**
	 * The number of cell edit overlays.
	 *
	 * @return cell-edit count
	 */
	public int getCellEditCount() {
		synchronized (lock) {
			return cellEdits.size();
		}
	}

	/**
	 * Tells whether ANY cell edit overlay exists for the given original column (at any row).
	 *
	 * @param aOrigColumn
	 *            the original column name
	 * @return {@code true} when at least one cell on that column has an overlay
	 */
	public boolean hasCellEditsForColumn(@NonNull String aOrigColumn) {
		synchronized (lock) {
			for (final CellKey k : cellEdits.keySet()) {
				if (k.originalColumnName().equals(aOrigColumn)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Discards <em>every</em> pending edit. Fires an event only if anything was discarded.
	 */
	public void clearAll() {
		synchronized (lock) {
			// Computed before clearing, because afterwards every store is empty and the event
			// would never fire.
			final boolean changed = !cellEdits.isEmpty() || !deletedRows.isEmpty() || !metaEdits.isEmpty() || !addedRows.isEmpty()
					|| !addedColumns.isEmpty();
			cellEdits.clear();
			deletedRows.clear();
			metaEdits.clear();
			addedRows.clear();
			addedColumns.clear();
			// Rebuilds the mapping so the view falls back to the original columns only. Neither
			// counter is reset, so ids and names minted after a clear never repeat earlier ones.
			rebuildColumnMapping();
			if (changed) {
				fire(new EditLayerEvent(this, EditLayerEvent.Type.CLEARED_ALL, -1, null));
			}
		}
	}

	/**
	 * Registers a listener to be notified of every edit mutation (added rows, deleted rows, cell overlays, metadata, column adds/removals, and clears).
	 * Listeners run immediately after each mutation, while the layer's internal lock is held.
	 *
	 * @param aListener
	 *            the listener; ignored when {@code null}
	 */
	public void addListener(EditLayerListener aListener) {
		if (aListener != null) {
			// addIfAbsent makes double registration harmless, so each listener receives an event
			// once.
			listeners.addIfAbsent(aListener);
		}
	}

	/**
	 * Removes a previously registered listener.
	 *
	 * @param aListener
	 *            the listener
	 */
	public void removeListener(EditLayerListener aListener) {
		// No lock is needed; the copy-on-write list is safe to change while fire is iterating.
		listeners.remove(aListener);
	}

	/**
	 * Notifies every registered listener of the given event.
	 *
	 * <p>
	 * Called while holding the internal {@code lock}, after the mutation has been applied. A {@link RuntimeException} thrown by one listener is logged
	 * and swallowed so it cannot suppress delivery to the rest. Delivery order is the listener list's registration order.
	 * </p>
	 *
	 * @param aEvent
	 *            the event to deliver
	 */
	private void fire(EditLayerEvent aEvent) {
		// CopyOnWriteArrayList iterates over a snapshot, so a listener that adds or removes
		// listeners during delivery causes no ConcurrentModificationException and does not change
		// this round.
		for (final EditLayerListener l : listeners) {
			try {
				l.editLayerChanged(aEvent);
			} catch (RuntimeException ex) {
				LOGGER.log(System.Logger.Level.WARNING, "An edit layer listener failed on " + aEvent.type() + "; the other listeners still ran", ex);
			}
		}
	}
}
