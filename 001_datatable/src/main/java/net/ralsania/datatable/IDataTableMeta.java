package net.ralsania.datatable;

/**
 * The metadata of a table.
 */
public interface IDataTableMeta {

    /**
     * @param aIndex the zero-based column index
     * @return the metadata of the column
     * @throws IndexOutOfBoundsException if there is no such column
     */
    DataTableColumnMeta getColumn(int aIndex) throws IndexOutOfBoundsException;
}
