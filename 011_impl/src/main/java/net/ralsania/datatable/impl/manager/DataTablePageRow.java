/*
 * Presents one row of an IDataTablePage by holding the page and an in-page row index and
 * forwarding every positional read to that page with this index. The Lombok-generated constructor
 * takes the page and then the index, and nothing checks the index against the page's size.
 */
package net.ralsania.datatable.impl.manager;

import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;

import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public class DataTablePageRow implements IDataTableRow {
	private IDataTablePage page;
	private int index;

	@Override
	public long getIndex() {
		// Returns the page's view-side index for this slot rather than the stored in-page index.
		return page.rowIndexToView(index);
	}

	/**
	 * Retrieves the underlying real row index
	 */
	public long getRealRowIndex() {
		return page.getRealRowIndex(index);
	}

	public int getColumnCount() {
		return page.getColumnCount();
	}

	@Override
	public @Nullable Object getValue(int aColumn) throws IndexOutOfBoundsException {
		// Column bounds are left to the page's getValue.
		return page.getValue(index, aColumn);
	}

	@Override
	public IDataValue getDataValue(int aColumn) throws IndexOutOfBoundsException {
		return page.getDataValue(index, aColumn);
	}

	public DataValueFormatted getFormattedDataValue(int aColumn) throws IndexOutOfBoundsException {
		return page.getFormattedDataValue(index, aColumn);
	}

	public Object getValue(String aColumn) throws NoSuchElementException {
		// Rows carry no column names, so each String-keyed lookup throws NoSuchElementException.
		throw new NoSuchElementException("Column names not available!");
	}

	public IDataValue getDataValue(String aColumn) throws NoSuchElementException {
		throw new NoSuchElementException("Column names not available!");
	}

	public DataValueFormatted getFormattedDataValue(String aColumn) throws NoSuchElementException {
		throw new NoSuchElementException("Column names not available!");
	}

}
