package net.ralsania.datatable.library;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * A library is a group of data tables.
 * <p>
 * # Read only
 * An IDataTableLibrary is read only.
 */
public interface IDataTableLibrary extends Closeable
{

	/**
	 * Determines the name of this library.
	 * 
	 * @return the name as {@link String}.
	 *         Never <code>null</code>.
	 */
	public String getName();

	/**
	 * Determines the label of this library.
	 * 
	 * @return the label as {@link String}.
	 *         Null if label is not defined.
	 */
	public @Nullable String getLabel();

	/**
	 * Determine the {@link URI} of this library.
	 * 
	 * @return the URI as {@link URI}, never <code>null</code>.
	 */
	public URI getUri();

	/**
	 * Determines the type of this library.
	 * 
	 * @return a string representing the type, never <code>null</code>.
	 * @see ILibraryProvider
	 */
	public String getType();

	/**
	 * Determines the {@link FileInfo} for this {@link IDataTableLibrary}.
	 * 
	 * @return the {@link FileInfo} or <code>null</code> if unknown or not available.
	 */
	default @Nullable FileInfo getFileInfo()
	{
		// A library without a known file returns null here. Callers must handle null rather than
		// assume every library maps to a file.
		return null;
	}

	/**
	 * Determines the {@link IFormatCatalog} of this {@link IDataTableLibrary}.
	 * 
	 * @return a {@link IFormatCatalog} or <code>null</code>.
	 * @throws IOException if reading the catalog fails.
	 */
	default @Nullable IFormatCatalog getFormatCatalog() throws IOException
	{
		// No catalog by default. Implementations that read a catalog from storage override this
		// and may throw IOException.
		return null;
	}

	/**
	 * Determines the {@link IMetadataLibrary} associated with this
	 * {@link IDataTableLibrary}.
	 * 
	 * @return a {@link IMetadataLibrary} instance or <code>null</code>.
	 */
	default @Nullable IMetadataLibrary getMetadata()
	{
		// Null by default, meaning no metadata library is attached to this library.
		return null;
	}

	/**
	 * Close all resources associated with the library.
	 */
	@Override
	default void close() throws IOException
	{
		// empty
	}
}
