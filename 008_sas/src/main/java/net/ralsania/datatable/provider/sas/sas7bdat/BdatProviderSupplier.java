package net.ralsania.datatable.provider.sas.sas7bdat;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link BdatTableProvider} for SAS data sets ({@code .sas7bdat}).
 */
public class BdatProviderSupplier extends AbstractProviderSupplier {

	public static final FileInfo FI_SAS7BDAT = FileInfo.createFor("sas7bdat", "SAS Data Set", //$NON-NLS-1$ //$NON-NLS-2$
			"2718ad33-6b4f-47de-9a5a-08208584af96"); //$NON-NLS-1$
	public static final List<FileInfo> FIS = List.of(FI_SAS7BDAT);

	public BdatProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new BdatTableProvider() : null;
	}
}
