/*
 * Orders row indices by the rows they refer to: each comparison looks up both rows in the table
 * and lets the given row comparator decide, so sorting indices yields the row order.
 */
package net.ralsania.datatable.impl.order;

import java.util.Comparator;

import lombok.NonNull;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;

public class DataTableRowIndexComparator implements Comparator<Long> {

  private final IDataTable table;

  private final Comparator<IDataTableRow> rowComparator;

  public DataTableRowIndexComparator(@NonNull IDataTable aTable, @NonNull Comparator<IDataTableRow> aRowComparator) {
    table = aTable;
    rowComparator = aRowComparator;
  }

  @Override
  public int compare(Long aO1, Long aO2) {
    // Rows are fetched anew on every call and never cached, so the table should stay unchanged
    // while a sort uses this comparator.
    final IDataTableRow r1 = table.getRow(aO1);
    final IDataTableRow r2 = table.getRow(aO2);
    return rowComparator.compare(r1, r2);
  }

}
