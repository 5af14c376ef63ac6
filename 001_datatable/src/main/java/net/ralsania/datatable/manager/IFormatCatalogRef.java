package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/**
 * A format catalog as it is represented in the GUI.
 * <p>
 * This reference is passed around in the GUI context.
 * High performance is not mandatory.
 */
public interface IFormatCatalogRef
{
	/**
	 * Return the manager which created this instance.
	 * 
	 * @return the {@link IDataTableManager} which has created this instance, never <code>null</code>.
	 */
	public IDataTableManager getManager();

	/**
	 * Determines the name of this format catalog.
	 * The name is unique. It should not contain any extension.
	 * 
	 * @return the name as {@link String}, never <code>null</code> or empty.
	 */
	public String getName();

	/**
	 * Returns the location of the format catalog.
	 * 
	 * @return the URI or <code>null</code>.
	 */
	public @Nullable String getUri();
}
