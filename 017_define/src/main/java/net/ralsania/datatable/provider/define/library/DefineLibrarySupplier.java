package net.ralsania.datatable.provider.define.library;

import java.io.File;
import java.net.URI;
import java.util.List;

import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link DefineLibraryProvider}, which opens a local define.xml as a library of the datasets it describes.
 */
public class DefineLibrarySupplier extends AbstractLibrarySupplier {

	/** Differs from the id of the define.xml format catalog, so a file info selects the library or the catalog. */
	public static final FileInfo FI_DEFINE_LIBRARY = FileInfo.createFor("xml", "CDISC Define-XML as Library", //$NON-NLS-1$ //$NON-NLS-2$
			"bff62d03-1134-47db-974c-7cc226169371"); //$NON-NLS-1$
	public static final List<FileInfo> FIS = List.of(FI_DEFINE_LIBRARY);

	public DefineLibrarySupplier() {
		super(FIS);
	}

	/** The library's file info, or without one a local file named define.xml in any letter case. */
	@Override
	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
		if (aFileInfo != null) {
			return FI_DEFINE_LIBRARY.equals(aFileInfo);
		}
		File f = URIHelper.asFile(aUri);
		return f != null && "define.xml".equalsIgnoreCase(f.getName()); //$NON-NLS-1$
	}

	@Override
	public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		return canProvideFor(aUri, aFileInfo) ? new DefineLibraryProvider() : null;
	}
}
