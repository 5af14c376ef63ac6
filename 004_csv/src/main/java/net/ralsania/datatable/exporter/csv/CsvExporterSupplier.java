package net.ralsania.datatable.exporter.csv;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.csv.CsvProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * The {@link net.ralsania.datatable.exporter.spi.IDataTableExporterSupplier} for CSV
 * {@link IDataTable} export, compatible with the {@link CsvProviderSupplier} provider.
 */
public class CsvExporterSupplier extends AbstractExporterSupplier {

    /**
     * Instantiates a new instance.
     */
    @SuppressWarnings("exports")
    public CsvExporterSupplier() {
        super(CsvProviderSupplier.FIS);
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
        // A new exporter is built on every call, so its eventBlockSize setting is never shared
        // between callers. Null means this supplier does not accept the given name or file info.
        if (canProvideExporterFor(aFileName, aInfo)) return new CsvTableExporter();
        return null;
    }

}
