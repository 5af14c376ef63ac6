package net.ralsania.datatable.provider.csv;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link CsvTableProvider} for {@code .csv} files.
 */
public class CsvProviderSupplier extends AbstractProviderSupplier {

	private static final String ID_FI_CSV = "e31bd04e-f240-4cdc-ae4b-d5d6cc183d79"; //$NON-NLS-1$
	public static final FileInfo FI_CSV = FileInfo.createFor("csv", "Comma Separated Values", ID_FI_CSV); //$NON-NLS-1$ //$NON-NLS-2$
	public static final List<FileInfo> FIS = List.of(FI_CSV);

	public CsvProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new CsvTableProvider() : null;
	}
}
