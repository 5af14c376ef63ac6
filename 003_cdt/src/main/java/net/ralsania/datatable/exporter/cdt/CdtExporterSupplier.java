/*
 * Hands out a CdtTableExporter only when the inherited canProvideExporterFor check accepts the
 * file name and info, and returns null otherwise; the only file info registered with the base
 * class is the CDT entry from CdtProviderSupplier.
 */
package net.ralsania.datatable.exporter.cdt;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.cdt.CdtProviderSupplier;

import org.jspecify.annotations.Nullable;

public class CdtExporterSupplier extends AbstractExporterSupplier {
	public static final List<FileInfo> FIS = List.of(CdtProviderSupplier.FI_CDT);

	public CdtExporterSupplier() {
		super(FIS);
	}

	@Override
	public @Nullable IDataTableExporter getDataTableExporter(final String aFileName,
			final @Nullable FileInfo aInfo) {
		// A new exporter is created on each accepted call, so no exporter state is shared between
		// exports.
		return canProvideExporterFor(aFileName, aInfo) ? new CdtTableExporter() : null;
	}
}
