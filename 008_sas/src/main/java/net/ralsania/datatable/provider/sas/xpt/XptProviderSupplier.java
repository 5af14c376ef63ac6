package net.ralsania.datatable.provider.sas.xpt;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the {@link XptTableProvider} for SAS transport files ({@code .xpt}).
 */
public class XptProviderSupplier extends AbstractProviderSupplier {

	public static final FileInfo FI_XPT = FileInfo.createFor("xpt", "SAS Transport File (XPORT v5)", //$NON-NLS-1$ //$NON-NLS-2$
			"abe242a0-6bb8-46c1-b84a-f7c5bc6a448e"); //$NON-NLS-1$
	public static final List<FileInfo> FIS = List.of(FI_XPT);

	public XptProviderSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		// Each call returns a new provider, so listeners are never shared.
		return canProvideFor(aUri, aFileInfo) ? new XptTableProvider() : null;
	}
}
