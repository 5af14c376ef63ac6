/*
 * Presents a source table with the rows the edit layer marks deleted left out. The constructor
 * walks every source view row once and asks the edit layer about that row's real index. It stores
 * the source positions of the kept rows in an array. Later reads translate a view row through that
 * array and delegate to the source. The metadata's row and total counts are replaced by the kept
 * count. Deletions made after construction are not seen until a new instance is built.
 */
package net.ralsania.datatable.impl.edit;

import java.util.Arrays;

import lombok.NonNull;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.edit.EditLayer;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.impl.AbstractDataTable;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Read-only view that excludes every row the {@link EditLayer} has flagged deleted. The kept rows
 * are resolved once at construction; values, supplied status and row identity pass through to the
 * source view.
 */
public final class DeletedRowFilterDataTable extends AbstractDataTable {

  private final IDataTable source;
  /** Visible row index → source view row index, for every kept (non-deleted) row. */
  private final long[] viewToSource;

  public DeletedRowFilterDataTable(@NonNull IDataTable aSource, @NonNull EditLayer aEditLayer) {
    source = aSource;

    long srcRows = aSource.getRowCount();
    // Sized for the case where nothing is deleted, so that case keeps the array without a copy.
    long[] tmp = new long[(int) Math.min(srcRows, Integer.MAX_VALUE)];
    int n = 0;
    for (long r = 0; r < srcRows; r++) {
      // Deletion is keyed by real row, not by view position, so each view row is translated first.
      long realRow = aSource.getRealRowIndex(r);
      if (!aEditLayer.isRowDeleted(realRow)) {
        tmp[n++] = r;
      }
    }
    // For example, with 5 source rows and view rows 1 and 3 deleted, the result is [0, 2, 4], a
    // trimmed copy of length 3.
    viewToSource = (n == tmp.length) ? tmp : Arrays.copyOf(tmp, n);

    DataTableMeta srcMeta = aSource.getMetaData();
    setMetaData(
        srcMeta
            .toBuilder()
            .rowCount(viewToSource.length)
            .totalRowCount(viewToSource.length)
            .build());
  }

  @Override
  protected long sourceContentGeneration() {
    // Content generation follows the source, so caches keyed on it change whenever the source
    // content changes.
    return source.contentGeneration();
  }

  @Override
  public long getRowCount() {
    return viewToSource.length;
  }

  @Override
  public long getRealRowIndex(long aRowIndex) throws IndexOutOfBoundsException {
    if (aRowIndex < 0 || aRowIndex >= viewToSource.length) {
      throw new IndexOutOfBoundsException("row " + aRowIndex);
    }
    // Returns the source's real index, so row identity stays the same as the key the edit layer
    // uses.
    return source.getRealRowIndex(viewToSource[(int) aRowIndex]);
  }

  @Override
  public @Nullable Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
    // An out-of-range row fails on the array lookup with ArrayIndexOutOfBoundsException, a subtype
    // of the declared exception.
    return source.getValue(viewToSource[(int) aRow], aColumn);
  }

  @Override
  public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
    if (aRow < 0 || aRow >= viewToSource.length) {
      throw new IndexOutOfBoundsException("row " + aRow);
    }
    return source.isSupplied(viewToSource[(int) aRow], aColumn);
  }

  @Override
  public IDataValue getDataValue(long aRow, int aColumn) {
    return source.getDataValue(viewToSource[(int) aRow], aColumn);
  }

  @Override
  public DataValueFormatted getFormattedDataValue(long aRow, int aColumn)
      throws IndexOutOfBoundsException {
    return source.getFormattedDataValue(viewToSource[(int) aRow], aColumn);
  }

  @Override
  public @Nullable IFormatCatalog getFormatCatalog() {
    return source.getFormatCatalog();
  }

  @Override
  public @Nullable IDataFormat getFormatAt(int aColumn) {
    // Columns are not filtered, so column indices pass to the source unchanged.
    return source.getFormatAt(aColumn);
  }
}
