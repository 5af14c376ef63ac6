package net.ralsania.datatable.merge;

/**
 * <p>
 * One contiguous block of columns inside a {@link MergedTable}, originating from a
 * single merge part.</p>
 */
public record MergedPart(
    MergeKind kind,
    String qualifier,
    String source,
    int firstColumn,
    int columnCount,
    int matchedColumn)
{

  /**
   * @return {@code true} if {@code aColumn} belongs to this part's column window
   *     {@code [firstColumn, firstColumn + columnCount)}.
   */
  public boolean contains(int aColumn) {
    // The window is half-open. With firstColumn 3 and columnCount 2 it holds columns 3 and 4, and
    // with columnCount 0 it holds none.
    return aColumn >= firstColumn && aColumn < firstColumn + columnCount;
  }

}
