package net.ralsania.datatable.manager;

import java.util.NoSuchElementException;

import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * IDataTablePage represents a limited view to a data table.
 */
public interface IDataTablePage
{

	/**
	 * Gets the row count.
	 * @return the row count.
	 */
	public int getRowCount();

	/**
	 * Gets the column count.
	 * @return the column count.
	 */
	public int getColumnCount();

	/**
	 * Calculates the real row of the data table which belongs to a row index of the page.
	 * @param aRowIndex the index within this page.
	 * @return the absolute row index within the data table.
	 * @throws NoSuchElementException if aRowIndex does not exist within the data table.
	 */
	public long getRealRowIndex(int aRowIndex) throws NoSuchElementException;

	/**
	 * Transforms the index of the view to the index within the table.
	 * @param aViewColumnIndex the column index of the view.
	 * @return the column index of the underlying table.
	 * @throws NoSuchElementException if the index is out of bounds.
	 */
	public int columnIndexToModel(int aViewColumnIndex) throws NoSuchElementException;

	/**
	 * Transforms the column index of the table to the index of the view.
	 * @param aModelColumnIndex the column index of the underlying table.
	 * @return the column index of the view.
	 * @throws NoSuchElementException if the index is out of bounds.
	 */
	public int columnIndexToView(int aModelColumnIndex) throws NoSuchElementException;

	/**
	 * Transforms a row index of the data table to the index of the view.
	 * @param aModelRowIndex the row index of the data table.
	 * @return the index of the view.
	 * @throws NoSuchElementException if the index is out of bounds.
	 */
	public long rowIndexToView(int aModelRowIndex) throws NoSuchElementException;

	/**
	 * Transforms a row index of the view to the row index of the data table.
	 * @param aViewRowIndex the row index of the view.
	 * @return the row index for the data table.
	 * @throws NoSuchElementException if the index is out of bounds.
	 */
	public int rowIndexToModel(long aViewRowIndex) throws NoSuchElementException;

	/**
	 * Gets the index of the first row of this view within the data table.
	 * @return the row index in the data table.
	 */
	public long getFirstRow();

	/**
	 * Gets the index of the first column of this view within the data table.
	 * @return the column index in the data table.
	 */
	public int getFirstColumn();

	/**
	 * Gets the column at index <i>aColumnIndex</i> as {@link IDataTableColumn}.
	 * @return the specified column, never null
	 */
	public default IDataTableColumn getColumn(int aColumnIndex) throws NoSuchElementException
	{
		// A new lightweight view is created on each call. Values are fetched from this page only
		// when they are read, so an invalid column index surfaces on access rather than here.
		return new DataTablePageColumn(this, aColumnIndex);
	}

	/**
	 * Gets the row at index <i>aRowIndex</i> as {@link IDataTableRow}.
	 * @param aRowIndex
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @return the row at the given offset as IDataTableRow.
	 */
	public IDataTableRow getRow(int aRowIndex) throws NoSuchElementException;

	/**
	 * Gets the value of the table at the specified offset.
	 * 
	 * @param aRowIndex
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumnIndex
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the value of the table at the specified offset.
	 */
	public @Nullable Object getValue(int aRowIndex, int aColumnIndex) throws NoSuchElementException;
	
	/**
	 * Gets the value of the table at the specified offset as {@link IDataValue}.
	 * 
	 * @param aRow
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumn
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the value of the table at the specified offset as IDataValue.
	 */
	public IDataValue getDataValue(int aRow, int aColumn) //
			throws NoSuchElementException;

	/**
	 * Gets the formatted value of the table at the specified offset as {@link DataValueFormatted}.
	 * 
	 * @param aRow
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumn
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the formatted value of the table at the specified offset as DataValueFormatted.
	 */
	public DataValueFormatted getFormattedDataValue(int aRow, int aColumn) //
	 throws NoSuchElementException;

	/***********************************************************************
	 * Implementation default methods
	 ***********************************************************************/

	/**
	 * Calculates the real row of the data table which belongs to a row index of a table model of the page.
	 * @param aRowIndex the index within this page.
	 * @return the absolute row index within the data table.
	 * @throws NoSuchElementException if the view does not contain this row.
	 */
	default long getRealRowIndexAbs(long aRowIndex) throws NoSuchElementException
	{
		// The view index is first mapped to the page's model row, because getRealRowIndex expects
		// a page index and not a view index.
		int ridx = this.rowIndexToModel(aRowIndex);
		// The model row is then turned into the absolute row within the data table.
		return this.getRealRowIndex(ridx);
	}

	/**
	 * Gets the row at index <i>aRowIndex</i> as {@link IDataTableRow}.
	 * @param aRowIndex
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @return the row at the given offset as IDataTableRow.
	 */
	default IDataTableRow getRowAbs(long aRowIndex) throws NoSuchElementException
	{
		// getRow receives the model index returned by rowIndexToModel. rowIndexToModel takes the
		// long view index and returns an int, so narrowing to the page range happens in the
		// implementation.
		int ridx = this.rowIndexToModel(aRowIndex);
		return this.getRow(ridx);
	}

	/**
	 * Gets the value of the table at the specified offset.
	 * 
	 * @param aRowIndex
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumnIndex
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the value of the table at the specified offset.
	 */
	default @Nullable Object getValueAbs(long aRowIndex, int aColumnIndex) //
			throws NoSuchElementException
	{
		// Rows and columns are translated separately, because the view order on either axis may
		// differ from the model order.
		int ridx = this.rowIndexToModel(aRowIndex);
		// A NoSuchElementException from either mapping propagates before any value is read.
		int cidx = this.columnIndexToModel(aColumnIndex);
		// Both indices are model indices at this point, which is what getValue is called with.
		return this.getValue(ridx, cidx);
	}

	/**
	 * Gets the value of the table at the specified offset as {@link IDataValue}.
	 * 
	 * @param aRow
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumn
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the value of the table at the specified offset as IDataValue.
	 */
	default IDataValue getDataValueAbs(long aRow, int aColumn) //
			throws NoSuchElementException
	{
		// Uses the same view-to-model translation as getValueAbs, so a value read through either
		// method refers to the same cell.
		int ridx = this.rowIndexToModel(aRow);
		int cidx = this.columnIndexToModel(aColumn);
		return this.getDataValue(ridx, cidx);
	}

	/**
	 * Gets the formatted value of the table at the specified offset as {@link DataValueFormatted}.
	 * 
	 * @param aRow
	 *          The offset of row in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getRowCount()} - 1</code>.
	 * @param aColumn
	 *          The offset of column in the current view. Must be a value between
	 *          <code>0</code> and <code>{@link #getColumnCount()} - 1</code>.
	 * @return the formatted value of the table at the specified offset as DataValueFormatted.
	 */
	default DataValueFormatted getFormattedDataValueAbs(long aRow, int aColumn) //
			throws NoSuchElementException
	{
		// Again both axes are translated before delegating. Passing view indices directly to
		// getFormattedDataValue would read the wrong cell whenever the view is reordered.
		int ridx = this.rowIndexToModel(aRow);
		int cidx = this.columnIndexToModel(aColumn);
		return this.getFormattedDataValue(ridx, cidx);
	}
}
