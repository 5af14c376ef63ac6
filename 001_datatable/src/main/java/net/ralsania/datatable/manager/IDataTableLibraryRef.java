package net.ralsania.datatable.manager;

import net.ralsania.datatable.MetaTable;

import org.jspecify.annotations.Nullable;

/**
 * A data table library or list of libraries as it is represented in the GUI.
 * <p>
 * This reference is passed around in the GUI context.
 * High performance is not mandatory.
 */
public interface IDataTableLibraryRef
{
	/**
	 * Return the manager which created this instance.
	 * 
	 * @return the {@link IDataTableManager} which has created this instance, never <code>null</code>.
	 */
	public IDataTableManager getManager();

	/**
	 * Determines the name of this library or list of libraries.
	 * The name is unique.
	 * 
	 * @return the name as {@link String}.
	 *         Never <code>null</code>.
	 */
	public String getName();

	/**
	 * Determines the label of this library or list of libraries.
	 * 
	 * @return the label as {@code String} or {@code null}.
	 */
	public @Nullable String getLabel();

	/**
	 * Determines meta data of this library or list of libraries.
	 * 
	 * @return the meta data, never null.
	 */
	public MetaTable getMetaData();

	/**
	 * The manager needs an URI associated to this instance.
	 * This URI is determined by the manager.
	 * 
	 * @return the URI or <code>null</code> if no URI is associated.
	 */
	public @Nullable String getUri();
}
