package net.ralsania.datatable.merge;

import java.util.List;
import java.util.Set;

import net.ralsania.datatable.IDataTable;

/**
 * A merged table is itself an IDataTable. Each of its columns falls into exactly one MergedPart,
 * and each row maps back to a primary row.
 */
public interface MergedTable
  extends IDataTable
{

  /**
   * @return the primary table of the merge.
   */
  IDataTable primary();

  /**
   * @return block-structured list of contributing parts.
   */
  List<MergedPart> parts();

  /**
   * @return the part this column belongs to. Throws {@link IndexOutOfBoundsException} if
   * {@code iCol} is outside {@code [0, numberOfColumns())}.
   */
  MergedPart partOf(int iCol) throws IndexOutOfBoundsException;

  /**
   * @return {@code true} if every result row has exactly one primary source row.
   */
  boolean isRowMapped();

  /**
   * @return every row-level issue found during building.
   */
  List<MergeIssue> issues();

  /**
   * @return dataset references that the {@link net.ralsania.datatable.merge.DatasetResolver}
   * could not resolve.
   */
  List<UnresolvedDataset> unresolvedDatasets();

  /**
   * @return the SUPPQUAL qualifier names (QNAM) reported by the merge.
   */
  Set<String> suppQnams();

  /**
   * <p>
   * Maps a row of the merged table to the row of the primary table it originates from.</p>
   *
   * @param aRow merged-table row, {@code [0, getRowCount())}
   * @throws IndexOutOfBoundsException if {@code aRow} is outside {@code [0, getRowCount())}
   */
  long primaryRowOf(long aRow) throws IndexOutOfBoundsException;

}
