package net.ralsania.datatable.provider.parquet;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link ParquetTableProvider} for {@code .parquet} files.
 */
public class ParquetProviderSupplier extends AbstractProviderSupplier {

	public static final FileInfo FI_PARQUET = FileInfo.createFor("parquet", "Apache Parquet", "6b6f5ba5-c7ff-41c7-8228-8da77f9934f9"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final List<FileInfo> FIS = List.of(FI_PARQUET);

	public ParquetProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new ParquetTableProvider() : null;
	}
}
