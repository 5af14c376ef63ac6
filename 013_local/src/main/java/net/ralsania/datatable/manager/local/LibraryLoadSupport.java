package net.ralsania.datatable.manager.local;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.impl.library.LibraryProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.metadata.IMetadataLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Opens libraries through the registered library providers ({@link LibraryProviderFactory}),
 * lists their members and member columns, and keeps the metadata libraries attached to them.
 */
final class LibraryLoadSupport {

	// Attached metadata per library; the library is not kept alive by it.
	private final Map<IDataTableLibrary, IMetadataLibrary> attached = Collections.synchronizedMap(new WeakHashMap<>());

	private static LibraryProviderFactory factory() {
		return LibraryProviderFactory.getInstance();
	}

	List<FileInfo> getFileInfos() {
		return factory().getFileInfos();
	}

	boolean isSupported(URI aUri, @Nullable FileInfo aFileInfo) {
		return factory().getFirstProviderFor(aUri, aFileInfo).isPresent();
	}

	List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return factory().getProviderProperties(aUri, aFileInfo);
	}

	/** @throws IOException when the library can't be opened or no provider takes the URI */
	IDataTableLibrary open(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties) throws IOException {
		IDataTableLibrary lib = factory().provide(aUri, aFileInfo, aProperties);
		if (lib == null) {
			throw new IOException("Can not open %s as library!".formatted(aUri));
		}
		return lib;
	}

	/** The provider serving the library, found again by its URI and file info. */
	private static ILibraryProvider providerOf(IDataTableLibrary aLibrary) throws IOException {
		return factory().getFirstProviderFor(aLibrary.getUri(), aLibrary.getFileInfo())
				.orElseThrow(() -> new IOException("No library provider for " + aLibrary.getUri()));
	}

	Stream<? extends ILibraryMember> getLibraryMembers(IDataTableLibrary aLibrary) throws IOException {
		return providerOf(aLibrary).provideLibraryMembers(aLibrary);
	}

	/** The columns the library provider knows for the member; empty when it knows none. */
	Stream<? extends DataTableColumnMeta> getMemberColumns(ILibraryMember aMember) throws IOException {
		return providerOf(aMember.getLibrary()).provideLibraryMemberColumns(aMember);
	}

	void attachMetadata(IDataTableLibrary aLibrary, IMetadataLibrary aMetadata) {
		attached.put(aLibrary, aMetadata);
	}

	/** The attached metadata library, else the library's own one, or null. */
	@Nullable IMetadataLibrary getMetadataLibrary(IDataTableLibrary aLibrary) throws IOException {
		IMetadataLibrary md = attached.get(aLibrary);
		return md != null ? md : aLibrary.getMetadata();
	}

	void forget(IDataTableLibrary aLibrary) {
		attached.remove(aLibrary);
	}
}
