package net.ralsania.datatable.library;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * ILibraryMember is implemented by all entities that belong to a library.
 */
public interface ILibraryMember
{

	/**
	 * Determines the name of this library entry.
	 * 
	 * @return the name as {@link String}.
	 *         Never <code>null</code>.
	 */
	public String getName();

	/**
	 * Determines the label of this library entry.
	 * 
	 * @return the label as {@link String}.
	 *         Null if label is not defined.
	 */
	public @Nullable String getLabel();

	/**
	 * Determine the {@link URI} of this library entry.
	 * 
	 * @return the URI as {@link URI}, never <code>null</code>.
	 */
	public URI getUri();

	/**
	 * Determines the {@link FileInfo} for this {@link ILibraryMember}.
	 * 
	 * @return the {@link FileInfo} or <code>null</code> if unknown or not available.
	 */
	default @Nullable FileInfo getFileInfo()
	{
		// Members without a known file return null, so callers must not assume every member maps
		// to a file.
		return null;
	}

	/**
	 * Gets the library.
	 * 
	 * @return the library, never <code>null</code>.
	 */
	public IDataTableLibrary getLibrary();

}
