package net.ralsania.datatable.exporter.sas.xpt;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.sas.xpt.XptProviderSupplier;

import org.jspecify.annotations.Nullable;

/** Supplies the {@link XptTableExporter} for SAS transport files. */
public class XptExporterSupplier extends AbstractExporterSupplier {

    public XptExporterSupplier() {
        super(XptProviderSupplier.FIS);
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
        // Each matching call gets a new exporter.
        return canProvideExporterFor(aFileName, aInfo) ? new XptTableExporter() : null;
    }
}
