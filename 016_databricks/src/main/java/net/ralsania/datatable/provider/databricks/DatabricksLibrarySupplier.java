/*
 * Decides whether a URI names a Unity Catalog schema rather than a table and, if so, hands out a
 * new DatabricksLibraryProvider. canProvideFor checks the file info first, then isLibraryUri
 * checks the scheme and parses the URI.
 */
package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@code DatabricksLibraryProvider} for any Unity Catalog LIBRARY URI.
 */
public class DatabricksLibrarySupplier extends AbstractLibrarySupplier {

	private static final String ID_FI_LIBRARY = "acfa3c46-0a19-4acd-a55d-b615b1aa0bed";
	public static final FileInfo FI_LIBRARY = FileInfo.createFor("", "Databricks Unity Catalog schema", ID_FI_LIBRARY);
	public static final List<FileInfo> FIS = List.of(FI_LIBRARY);

	public DatabricksLibrarySupplier() {
		super(FIS);
	}

	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
		// A null file info passes; only a non-null one other than FI_LIBRARY is refused.
		if (aFileInfo != null && !Objects.equals(aFileInfo, FI_LIBRARY)) {
			return false;
		}
		return isLibraryUri(aUri);
	}

	static boolean isLibraryUri(URI aUri) {
		if (!DatabricksUri.isDatabricks(aUri)) {
			return false;
		}
		try {
			// A malformed URI yields false instead of an exception, so it is simply not claimed.
			return !DatabricksUri.parse(aUri).isMember();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each matching call builds a fresh provider; otherwise null.
		return canProvideFor(aUri, aFileInfo) ? new DatabricksLibraryProvider() : null;
	}

}
