/*
 * Hands out a fresh RdataTableExporter when the inherited canProvideExporterFor check accepts the
 * file name and info, using the RdataProviderSupplier.FIS passed to the superclass, and returns
 * null otherwise.
 */
package net.ralsania.datatable.exporter.rds;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;

import org.jspecify.annotations.Nullable;

public class RdataExporterSupplier extends AbstractExporterSupplier {

	public RdataExporterSupplier() {
		super(RdataProviderSupplier.FIS);
	}

	@Override
	public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
		if (canProvideExporterFor(aFileName, aInfo)) {
			// Each accepted call builds a new exporter instance, so callers never share one.
			return new RdataTableExporter();
		}
		return null;
	}
}
