/*
 * Finds the first registered table provider that accepts a URI, with or without file info, and
 * uses it to read tables, metadata or provider properties, either from a URI or from a library
 * member. For a member, the member's own file info stands in when the caller passes none. When a
 * provider returns no table, the read fails with an IOException. A member read is wrapped in a
 * load result that also carries the library, the member, the given findings and the file's
 * modification time. Member columns come from the library support first and fall back to the
 * provider's metadata when it lists none.
 */
package net.ralsania.datatable.manager.local;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.provider.DataTableProviderFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.manager.DataTableLoadResult;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.ILoadingProgressListener;
import net.ralsania.datatable.report.MemberFindingReport;

import org.jspecify.annotations.Nullable;

/**
 * Loads tables and their metadata through the registered table providers
 * ({@link DataTableProviderFactory}), from a URI or from a library member.
 */
final class DataTableLoadSupport {

	/**
	 * Asked first for a member's columns by getColumns; this is the only use of the library
	 * support here.
	 */
	private final LibraryLoadSupport libraries;

	DataTableLoadSupport(LibraryLoadSupport aLibraries) {
		libraries = aLibraries;
	}

	private static DataTableProviderFactory factory() {
		return DataTableProviderFactory.getFactory();
	}

	List<FileInfo> getFileInfos() {
		return factory().getFileInfos();
	}

	boolean isSupported(URI aUri, @Nullable FileInfo aFileInfo) {
		return factory().getFirstProviderFor(aUri, aFileInfo).isPresent();
	}

	/** @throws IOException when no provider takes the URI */
	private static IDataTableProvider providerFor(URI aUri, @Nullable FileInfo aFileInfo,
			@Nullable ILoadingProgressListener aListener) throws IOException {
		// The provider lookup is repeated on every call, so a provider registered later is picked
		// up without caching.
		IDataTableProvider p = factory().getFirstProviderFor(aUri, aFileInfo)
				.orElseThrow(() -> new IOException("No table provider for %s!".formatted(aUri)));
		// The listener is set on the provider before each read; provideMetaData passes null here.
		p.setLoadingProgressListener(aListener);
		return p;
	}

	/** The file info of the member when none is given. */
	private static @Nullable FileInfo infoOf(ILibraryMember aMember, @Nullable FileInfo aFileInfo) {
		return aFileInfo != null ? aFileInfo : aMember.getFileInfo();
	}

	List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		// Unlike the load paths, a URI no provider takes yields an empty list rather than an
		// exception.
		return factory().getFirstProviderFor(aUri, aFileInfo).map(p -> p.getProviderProperties(aUri, aFileInfo))
				.orElse(List.of());
	}

	List<Property> getProviderProperties(ILibraryMember aMember, @Nullable FileInfo aFileInfo) {
		FileInfo fi = infoOf(aMember, aFileInfo);
		// The provider is chosen by the member's URI and the resolved file info, and that same
		// file info is handed to it.
		return factory().getFirstProviderFor(aMember.getUri(), fi).map(p -> p.getProviderProperties(aMember, fi))
				.orElse(List.of());
	}

	/** @throws IOException when the table can't be read, e.g. {@link java.io.FileNotFoundException} */
	IDataTable load(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
			@Nullable ILoadingProgressListener aListener) throws IOException {
		IDataTable table = providerFor(aUri, aFileInfo, aListener).provide(aUri, aFileInfo, aProperties);
		// A provider that accepts the URI can still return no table; that case is turned into an
		// IOException naming the URI.
		if (table == null) {
			throw new IOException("Can not open %s as table!".formatted(aUri));
		}
		return table;
	}

	DataTableLoadResult load(ILibraryMember aMember, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties,
			@Nullable ILoadingProgressListener aListener, @Nullable MemberFindingReport aIssues) throws IOException {
		FileInfo fi = infoOf(aMember, aFileInfo);
		IDataTable table = providerFor(aMember.getUri(), fi, aListener).provide(aMember, fi, aProperties);
		if (table == null) {
			throw new IOException("Can not open %s as table!".formatted(aMember.getUri()));
		}
		// Findings pass through unchanged and may be null; the modification time is that of the
		// member's URI, -1 when it is not an existing file.
		return DataTableLoadResult.builder().table(table).library(aMember.getLibrary()).member(aMember)
				.issues(aIssues).tableLastModified(lastModified(aMember.getUri())).build();
	}

	DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return providerFor(aUri, aFileInfo, null).provideMetaData(aUri, aFileInfo);
	}

	DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
		FileInfo fi = infoOf(aMember, aFileInfo);
		return providerFor(aMember.getUri(), fi, null).provideMetaData(aMember, fi);
	}

	/** The columns the library provider lists for the member, else those of the member's table metadata. */
	Stream<DataTableColumnMeta> getColumns(ILibraryMember aMember) throws IOException {
		List<? extends DataTableColumnMeta> cols = libraries.getMemberColumns(aMember).toList();
		// An empty list from the library provider triggers a full metadata read of the member;
		// map(c -> c) only widens the wildcard stream to the declared type.
		return cols.isEmpty() ? provideMetaData(aMember, null).getAllColumns() : cols.stream().map(c -> c);
	}

	/** The modification time of a {@code file:} source in ms; -1 for other or missing sources. */
	static long lastModified(@Nullable URI aUri) {
		// A null URI, or one URIHelper turns into no file, gives -1, as does a file that no longer
		// exists; e.g. a deleted file stamped at 1000 now reads -1.
		File f = aUri == null ? null : URIHelper.asFile(aUri);
		return f != null && f.exists() ? f.lastModified() : -1L;
	}
}
