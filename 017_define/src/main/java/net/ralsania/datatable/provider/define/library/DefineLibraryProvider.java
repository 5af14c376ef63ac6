package net.ralsania.datatable.provider.define.library;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.impl.library.AbstractLibraryProvider;
import net.ralsania.datatable.impl.library.FolderLibraryMember;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.define.metadata.DefineMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Opens a define.xml as a library under its own URI: its members are the datasets of the ItemGroupDefs whose
 * {@code def:leaf} file exists, each opened from that file through the table providers. The library name defaults to
 * {@code DEFINE}; the member columns come from the tables' own metadata.
 */
public class DefineLibraryProvider extends AbstractLibraryProvider {

	private static final String DEFAULT_NAME = "DEFINE"; //$NON-NLS-1$

	public DefineLibraryProvider() {
		setName("DefineLibraryProvider"); //$NON-NLS-1$
		setDescription("Opens a define.xml as a library of the datasets it describes."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return DefineLibrarySupplier.FIS;
	}

	@Override
	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, DEFAULT_NAME));
	}

	@Override
	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return provide(aUri, aFileInfo, Map.of());
	}

	/** @throws IOException when the define.xml can't be read or is not well-formed */
	@Override
	public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
			throws IOException {
		DefineMetadataLibrary.of(aUri); // read once, so a define.xml that is not well-formed fails here
		String name = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, DEFAULT_NAME);
		return new AbstractDataTableLibrary(name, null, aUri, DefineLibrarySupplier.FI_DEFINE_LIBRARY) {
			@Override
			public String getType() {
				return DEFAULT_NAME;
			}
		};
	}

	@Override
	public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
		List<FileInfo> infos = DataTableProviderFactory.getFactory().getFileInfos();
		return DefineMetadataLibrary.of(aLibrary.getUri()).getDataTables().stream().filter(t -> exists(t.getTableURI()))
				.map(t -> new FolderLibraryMember(aLibrary, t.getName(), t.getLabel(), t.getTableURI(),
						FileInfo.findByFileName(t.getTableURI().getPath(), infos)));
	}

	private static boolean exists(@Nullable URI aUri) {
		File f = aUri == null ? null : URIHelper.asFile(aUri);
		return f != null && f.isFile();
	}

	@Override
	public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember) {
		return Stream.empty();
	}
}
