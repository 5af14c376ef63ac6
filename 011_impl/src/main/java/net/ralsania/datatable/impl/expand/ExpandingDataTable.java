package net.ralsania.datatable.impl.expand;

import java.nio.charset.StandardCharsets;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Dynamically replicates the rows of an {@link IDataTable} {@code aFactor}
 * times. Every replica is an exact clone of the original row <em>content</em>
 * (all columns but {@code aIdVarIdx}) and receives a unique, zero-padded
 * iteration number in column {@code aIdVarIdx} that starts at {@code 0001}.
 *
 * <p>The {@code aIdVarIdx} column value is the source ID followed by the iteration number. Unless given explicitly,
 * its byte length is widened to the longest source ID plus four characters of iteration number.
 */
public final class ExpandingDataTable implements IDataTable {

  private final IDataTable source;
  private final long srcRows;
  private final int factor;
  private final int idVarIdx;
  private final DataTableMeta meta;

  public ExpandingDataTable(IDataTable aSource, int aFactor, int aIdVarIdx) {
    // Default ID width is the longest source ID in UTF-8 bytes plus four suffix digits, e.g. a
    // longest ID "A12" gives 7. Math.max keeps it at least 1.
    this(aSource, aFactor, aIdVarIdx, Math.max(1, maxByteLength(aSource, aIdVarIdx) + 4));
  }

  public ExpandingDataTable(IDataTable aSource, int aFactor, int aIdVarIdx, int aExtendedIdVarLen) {
    source = aSource;
    srcRows = aSource.getRowCount();
    factor = aFactor;
    idVarIdx = aIdVarIdx;

    DataTableMeta srcMeta = aSource.getMetaData();
    DataTableColumnMeta[] origCols =
        srcMeta.getAllColumns().toArray(DataTableColumnMeta[]::new);
    // Only the ID column's metadata is replaced. Every other column keeps the source's metadata.
    DataTableColumnMeta[] newCols = origCols.clone();
    newCols[aIdVarIdx] = origCols[aIdVarIdx].toBuilder().length(aExtendedIdVarLen).build();

    // For example, 3 source rows with factor 5 give 15 rows.
    long totalRows = srcRows * aFactor;
    meta = srcMeta.toBuilder()
        .rowCount(totalRows)
        .totalRowCount(totalRows)
        .columns(newCols)
        .build();
  }

  @Override
  public DataTableMeta getMetaData() {
    return meta;
  }

  @Override
  public long contentGeneration() {
    return source.contentGeneration();
  }

  @Override
  public long getRowCount() {
    return srcRows * factor;
  }

  @Override
  public IDataValue getDataValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
    long total = getRowCount();
    if (aRow < 0 || aRow >= total) {
      throw new IndexOutOfBoundsException("row " + aRow + " not in [0, " + total + ")");
    }
    if (aColumn == idVarIdx) {
      return DataValueSupport.getAsDataValue(getValue(aRow, aColumn), meta.getColumn(aColumn).getType());
    }
    // Replica k of source row r sits at row k * srcRows + r. With 3 source rows, rows 0, 3 and 6
    // all read source row 0.
    return source.getDataValue(aRow % srcRows, aColumn);
  }

  @Override
  public IDataValue getDataValue(long aRow, int aColumn, boolean aFormatted) {
    if (aFormatted) {
      return getFormattedDataValue(aRow, aColumn);
    }
    return getDataValue(aRow, aColumn);
  }

  @Override
  public boolean isSupplied(long aRow, int aColumn) throws IndexOutOfBoundsException {
    long total = getRowCount();
    if (aRow < 0 || aRow >= total) {
      throw new IndexOutOfBoundsException("row " + aRow + " not in [0, " + total + ")");
    }
    // The ID column always counts as supplied, since the iteration suffix is always present even
    // when the source ID is missing.
    return aColumn == idVarIdx || source.isSupplied(aRow % srcRows, aColumn);
  }

  @Override
  @Nullable
  public Object getValue(long aRow, int aColumn) throws IndexOutOfBoundsException {
    long total = getRowCount();
    if (aRow < 0 || aRow >= total) {
      throw new IndexOutOfBoundsException("row " + aRow + " not in [0, " + total + ")");
    }
    long srcRow = aRow % srcRows;
    Object v = source.getValue(srcRow, aColumn);
    if (aColumn != idVarIdx) {
      return v;
    }
    // With 3 source rows, row 7 is source row 1 in iteration 7 / 3 + 1 = 3, so the suffix is
    // "0003".
    int iteration = (int) (aRow / srcRows) + 1;
    String suffix = String.format("%04d", iteration);
    Object extracted = extractValue(v);
    // A missing source ID yields only the suffix, e.g. "0002".
    return extracted == null ? suffix : extracted.toString() + suffix;
  }

  // ---- static helpers ----

  /** Longest UTF-8 byte length of the source values of column {@code aColumn}. */
  public static int maxByteLength(IDataTable aSource, int aColumn) {
    long rc = aSource.getRowCount();
    int max = 0;
    for (long r = 0; r < rc; r++) {
      Object v = extractValue(aSource.getValue(r, aColumn));
      if (v != null) {
        // Counted in UTF-8 bytes rather than chars, because the result sizes the column length.
        int len = v.toString().getBytes(StandardCharsets.UTF_8).length;
        if (len > max) {
          max = len;
        }
      }
    }
    return max;
  }

  @Nullable
  private static Object extractValue(@Nullable Object aRaw) {
    // Null, MissingValue and a missing or invalid IDataValue all count as "no ID", so they add
    // nothing to the width or the ID text.
    if (aRaw == null || aRaw instanceof MissingValue) {
      return null;
    }
    if (aRaw instanceof IDataValue dv) {
      if (dv.isMissingOrInvalid()) {
        return null;
      }
      return dv.getValue();
    }
    return aRaw;
  }
}
