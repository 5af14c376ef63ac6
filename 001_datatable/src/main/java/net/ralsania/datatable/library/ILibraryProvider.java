package net.ralsania.datatable.library;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.IGenericProvider;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Provides libraries (a folder, container or database schema) and lists their members.
 */
public interface ILibraryProvider extends IGenericProvider<IDataTableLibrary>
{
	/** Name of the property under which a library gets its name. */
	String LIBRARY_NAME = "Library Name"; //$NON-NLS-1$

	List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

	IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException;

	Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException;

	Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) throws IOException;

	/**
	 * @return the value of a provider specific attribute of the library; none by default.
	 */
	default @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey)
	{
		return null;
	}

	/**
	 * @return the property naming the library to be opened, with the given default name.
	 */
	static Property libraryNameProperty(URI aUri, @Nullable FileInfo aFileInfo, String aDefaultName)
	{
		return Property.forString(LIBRARY_NAME, "The name under which the library is opened.", aDefaultName); //$NON-NLS-1$
	}

	/**
	 * @return the library name given in the properties (matched by property name), or the default
	 *         name when none or a blank one is given.
	 */
	static String resolveLibraryName(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
		String aDefaultName)
	{
		if (aProperties != null)
		{
			for (var e : aProperties.entrySet())
			{
				if (e.getKey() != null && LIBRARY_NAME.equals(e.getKey().name()) && e.getValue() != null && !e.getValue().isBlank())
				{
					return e.getValue().trim();
				}
			}
		}
		return aDefaultName;
	}
}
