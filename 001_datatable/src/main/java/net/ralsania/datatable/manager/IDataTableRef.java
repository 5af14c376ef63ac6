package net.ralsania.datatable.manager;

import net.ralsania.datatable.DataTableMeta;

import org.jspecify.annotations.Nullable;

/**
 * A data table as it is represented in the GUI.
 * <p>
 * This reference is passed around in the GUI context.
 * High performance is not mandatory.
 */
public interface IDataTableRef
{
	/**
	 * Return the manager which created this instance.
	 * 
	 * @return the {@link IDataTableManager} which has created this instance, never <code>null</code>.
	 */
	public IDataTableManager getManager();

	/**
	 * Determines the name of this data table.
	 * 
	 * @return the name as {@link String} or <code>null</code> if the table does not have a name.
	 */
	public @Nullable String getName();

	/**
	 * Determines meta data of this data table.
	 * 
	 * @return the meta data, never null.
	 */
	public DataTableMeta getMetaData();

	/**
	 * The manager needs an URI associated to this instance.
	 * This URI is determined by the underlying IDataTableManager.
	 * 
	 * @return the URI or <code>null</code> if no URI is associated.
	 */
	public @Nullable String getUri();
}
