/*
 * Hands out a new SAS7BDAT exporter for each file name and file info the base supplier accepts,
 * and null for any other file.
 */
package net.ralsania.datatable.exporter.sas.sas7bdat;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.sas.sas7bdat.BdatProviderSupplier;

import org.jspecify.annotations.Nullable;

/** Supplies the {@link BdatTableExporter} for SAS7BDAT files. */
public class BdatExporterSupplier extends AbstractExporterSupplier {

	public BdatExporterSupplier() {
		// Passing the reader supplier's file infos ties this exporter to the same file type that
		// the SAS7BDAT provider reads.
		super(BdatProviderSupplier.FIS);
	}

	@Override
	public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
		// Each matching call gets a new exporter.
		return canProvideExporterFor(aFileName, aInfo) ? new BdatTableExporter() : null;
	}
}
