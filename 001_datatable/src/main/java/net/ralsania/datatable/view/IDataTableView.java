package net.ralsania.datatable.view;

import net.ralsania.datatable.IDataTable;

/**
 * A row mapping over a table: display rows of the view to real rows of the table.
 */
public interface IDataTableView {

    /** @return the number of rows of the view over the table */
    long getRowCount(IDataTable aTable);

    /**
     * @param aRow the row of the view
     * @return the real row of the table
     * @throws IndexOutOfBoundsException if the view has no such row
     */
    long getRealRow(IDataTable aTable, long aRow) throws IndexOutOfBoundsException;

    /**
     * The view row showing a real row. The default scans the view.
     *
     * @return the first view row mapping to the real row, or -1 when the view does not show it
     */
    default long getDisplayRow(IDataTable aTable, long aRealRow) {
        long rows = getRowCount(aTable);
        for (long r = 0; r < rows; r++) {
            if (getRealRow(aTable, r) == aRealRow) {
                return r;
            }
        }
        return -1;
    }
}
