package net.ralsania.datatable.provider.cdt;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link CdtTableProvider} for CDT files ({@code .cdt}), the format {@link CdtWriter} writes.
 */
public class CdtProviderSupplier extends AbstractProviderSupplier {

	public static final FileInfo FI_CDT = FileInfo.createFor("cdt", "CDT Data File", //$NON-NLS-1$ //$NON-NLS-2$
			"b20c14fe-ad74-46a4-b84f-9f4ec0da3368"); //$NON-NLS-1$
	public static final List<FileInfo> FIS = List.of(FI_CDT);

	public CdtProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new CdtTableProvider() : null;
	}
}
