package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;

import org.jspecify.annotations.Nullable;

/** The first data row of one dataset, as a table of at most one row. */
final class DatasetHead implements IDataTable {

  private final DataTableMeta meta;
  private final @Nullable IDataTablePage page;

  private DatasetHead(DataTableMeta aMeta, @Nullable IDataTablePage aPage) {
    meta = aMeta;
    page = aPage;
  }

  /** Reads the first row of a dataset; the head is empty when the dataset has no rows or columns. */
  static DatasetHead read(IDataTableManager aManager, IDataTableRef aRef, DataTableMeta aMeta) throws IOException {
    // An empty dataset reads no page.
    if (aMeta.getRowCount() == 0 || aMeta.getColumnCount() == 0) {
      return new DatasetHead(aMeta, null);
    }
    // Every column is requested so column indexes match the metadata.
    int[] columns = IntStream.range(0, aMeta.getColumnCount()).toArray();
    IDataTablePage firstPage = aManager.getRecords(aRef, 0L, 1, columns);
    // A null or empty page leaves the head empty.
    return new DatasetHead(aMeta, firstPage != null && firstPage.getRowCount() > 0 ? firstPage : null);
  }

  @Override
  public DataTableMeta getMetaData() {
    return meta;
  }

  @Override
  public long getRowCount() {
    // Capped at one, even if the page returns more rows.
    return page == null ? 0L : Math.min(1, page.getRowCount());
  }

  @Override
  public @Nullable Object getValue(long aRow, int aColumn) {
    // Only row 0 exists.
    if (page == null || aRow != 0) {
      // An empty head rejects every row, including row 0.
      throw new IndexOutOfBoundsException(
          "row " + aRow + " of a dataset head holding " + getRowCount() + " row(s)");
    }
    return page.getValue(0, aColumn);
  }
}
