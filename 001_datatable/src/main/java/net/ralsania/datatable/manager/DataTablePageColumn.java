/*
 * Presents one column of an IDataTablePage as an IDataTableColumn: it keeps the page and a column
 * offset, and forwards every row request to the page with that offset.
 */
package net.ralsania.datatable.manager;

import lombok.AllArgsConstructor;

import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A {@link IDataTableColumn} which accesses a column of a {@link IDataTablePage}.
 */
@AllArgsConstructor
public class DataTablePageColumn implements IDataTableColumn
{
	private IDataTablePage page;
	/**
	 * Passed to the page as-is, without mapping through columnIndexToModel.
	 */
	private int index;

	@Override
	public long getRowCount()
	{
		return page.getRowCount();
	}

	@Override
	public @Nullable Object getValue(long aRow) throws IndexOutOfBoundsException
	{
		// Page offsets are int, so the row is narrowed; valid rows run from 0 to getRowCount() -
		// 1.
		return page.getValue((int)aRow, this.index);
	}

	@Override
	public IDataValue getDataValue(long aRow) throws IndexOutOfBoundsException
	{
		return page.getDataValue((int)aRow, this.index);
	}

	@Override
	public DataValueFormatted getFormattedDataValue(long aRow)
			throws IndexOutOfBoundsException
	{
		return page.getFormattedDataValue((int)aRow, this.index);
	}

}
