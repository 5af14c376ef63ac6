package net.ralsania.datatable.provider.rds;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link RdataTableProvider} for R data files: a single object (.rds) or a workspace of named objects
 * (.rda, .rdata).
 */
public class RdataProviderSupplier extends AbstractProviderSupplier {

	public static final FileInfo FI_RDS = FileInfo.createFor("rds", "R Serialized Object", "5ac99b67-c1b9-499b-9e7c-fd256a9b0441"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final FileInfo FI_RDA = FileInfo.createFor("rda", "R Data Workspace", "7899bd96-4861-49c1-8581-ea4486dea62c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final FileInfo FI_RDATA = FileInfo.createFor("RData", "R Data Workspace", "64b1e772-3bf4-4156-8781-e88936cd505b"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final List<FileInfo> FIS = List.of(FI_RDS, FI_RDA, FI_RDATA);

	public RdataProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new RdataTableProvider() : null;
	}
}
