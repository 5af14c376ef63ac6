package net.ralsania.datatable.provider.define.formats;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.formats.IFormatCatalogProvider;
import net.ralsania.datatable.impl.formats.AbstractFormatCatalogSupplier;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * Supplies a {@link DefineFormatCatalogProvider} for a Define-XML file, so the codelists of a
 * {@code define.xml} beside the data serve as its formats.
 */
public class DefineFormatCatalogSupplier extends AbstractFormatCatalogSupplier {

	public static final FileInfo FI_DEFINE = FileInfo.createFor("xml", "CDISC Define-XML", //$NON-NLS-1$ //$NON-NLS-2$
			"9cf52021-8f7d-44d1-be91-35c42cb25cb7"); //$NON-NLS-1$

	public DefineFormatCatalogSupplier() {
		super(List.of(FI_DEFINE));
	}

	@Override
	public @Nullable IFormatCatalogProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo) {
		return canProvideFor(aUri, aFileInfo) ? new DefineFormatCatalogProvider(this) : null;
	}
}
