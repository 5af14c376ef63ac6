package net.ralsania.datatable.provider;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.IGenericProvider;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * Provides data tables from a URI or a library member. The variants with a library member go to the
 * member's URI unless a provider knows better; the variants with properties ignore them unless a
 * provider declares some.
 */
public interface IDataTableProvider extends IGenericProvider<IDataTable>
{
	/**
	 * @return the properties the provider takes for the URI; none by default.
	 */
	default List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo)
	{
		return List.of();
	}

	default List<Property> getProviderProperties(ILibraryMember aMember, @Nullable FileInfo aFileInfo)
	{
		return getProviderProperties(aMember.getUri(), aFileInfo);
	}

	default @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
		throws IOException
	{
		return provide(aUri, aFileInfo);
	}

	default @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException
	{
		return provide(aMember.getUri(), aFileInfo);
	}

	default @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo,
		Map<Property, String> aProperties) throws IOException
	{
		return provide(aMember.getUri(), aFileInfo, aProperties);
	}

	/**
	 * @return the metadata of the table; by default taken from the provided table.
	 * @throws IOException if the table can't be provided
	 */
	default DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException
	{
		var table = provide(aUri, aFileInfo);
		if (table == null)
		{
			throw new IOException("Can not provide " + aUri); //$NON-NLS-1$
		}
		return Objects.requireNonNull(table.getMetaData());
	}

	default DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException
	{
		return provideMetaData(aMember.getUri(), aFileInfo);
	}

	/**
	 * @param aListener the listener told about the loading progress; null for none.
	 */
	void setLoadingProgressListener(@Nullable ILoadingProgressListener aListener);

	@Nullable
	ILoadingProgressListener getLoadingProgressListener();
}
