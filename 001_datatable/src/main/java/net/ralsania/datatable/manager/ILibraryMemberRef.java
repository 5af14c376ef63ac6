package net.ralsania.datatable.manager;

import net.ralsania.datatable.MetaTable;

import org.jspecify.annotations.Nullable;

/**
 * A library entry as it is represented in the GUI.
 * <p>
 * This reference is passed around in the GUI context.
 * High performance is not mandatory.
 */
public interface ILibraryMemberRef
{
	/**
	 * Return the manager which created this instance.
	 * 
	 * @return the {@link IDataTableManager} which has created this instance, never <code>null</code>.
	 */
	public IDataTableManager getManager();

	/**
	 * Determines the name of this library entry.
	 * 
	 * @return the name as {@link String}, never <code>null</code>.
	 */
	public String getName();

	/**
	 * Determines meta data of this library entry.
	 * 
	 * @return the meta data or <code>null</code> if the library entry has no meta data.
	 */
	public @Nullable MetaTable getMetaData();

	/**
	 * Determines the label of the library entry.
	 * 
	 * @return the label as {@code String} or {@code null}.
	 */
	public @Nullable String getLabel();

	/**
	 * Returns the location of the library entry.
	 * 
	 * @return the URI or <code>null</code>.
	 */
	public @Nullable String getUri();

	/**
	 * Flag indicating that the library entry contains findings.
	 * 
	 * @return <code>true</code> if the entry contains findings.
	 */
	public boolean containsFindings();
}
