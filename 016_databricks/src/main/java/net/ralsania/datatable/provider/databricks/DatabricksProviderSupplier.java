/*
 * Claims only Databricks URIs that parse as table members and hands out a new
 * DatabricksTableProvider for them. It mirrors DatabricksLibrarySupplier, which claims the
 * non-member (schema) URIs.
 */
package net.ralsania.datatable.provider.databricks;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@code DatabricksTableProvider} for any Unity Catalog <i>table</i> URI.
 */
public class DatabricksProviderSupplier extends AbstractProviderSupplier {

	private static final String ID_FI_TABLE = "eeec1410-0799-4e05-9997-fdc36103e6d4";
	public static final FileInfo FI_TABLE = FileInfo.createFor("", "Databricks Delta table", ID_FI_TABLE);
	public static final List<FileInfo> FIS = List.of(FI_TABLE);

	public DatabricksProviderSupplier() {
		super(FIS);
	}

	public boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
		// A null file info passes; only a non-null one other than FI_TABLE is refused.
		if (aFileInfo != null && !Objects.equals(aFileInfo, FI_TABLE)) {
			return false;
		}
		if (!DatabricksUri.isDatabricks(aUri)) {
			return false;
		}
		try {
			// A parse failure counts as not claimable rather than propagating.
			return DatabricksUri.parse(aUri).isMember();
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each matching call builds a fresh provider; otherwise null.
		return canProvideFor(aUri, aFileInfo) ? new DatabricksTableProvider() : null;
	}

}
