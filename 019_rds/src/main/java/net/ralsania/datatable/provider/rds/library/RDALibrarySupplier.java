/*
 * Offers the R library provider for workspace files only: its file-info list holds the .rda and
 * .RData entries of the table supplier but leaves out .rds. A matching URI and file info get a
 * fresh RDALibraryProvider, and anything else gets null.
 */
package net.ralsania.datatable.provider.rds.library;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.library.AbstractLibrarySupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link RDALibraryProvider} for R workspaces (.rda, .rdata), whose data frames become library members.
 */
public class RDALibrarySupplier extends AbstractLibrarySupplier {

	/**
	 * Reuses the table supplier's constants, so a workspace file info means the same entry for
	 * tables and libraries. A .rds file info finds no library provider here.
	 */
	public static final List<FileInfo> FIS = List.of(RdataProviderSupplier.FI_RDA, RdataProviderSupplier.FI_RDATA);

	public RDALibrarySupplier() {
		super(FIS);
	}

	@Override
	public @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call makes a new provider, so callers never share one instance.
		return canProvideFor(aUri, aFileInfo) ? new RDALibraryProvider() : null;
	}
}
