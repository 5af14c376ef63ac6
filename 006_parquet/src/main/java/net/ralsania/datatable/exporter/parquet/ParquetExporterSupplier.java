/*
 * Declares the Parquet file type to the shared exporter-supplier base, and hands out a
 * ParquetTableExporter only when the base accepts the given file name and file info; otherwise it
 * returns null.
 */
package net.ralsania.datatable.exporter.parquet;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.parquet.ParquetProviderSupplier;

import org.jspecify.annotations.Nullable;

public class ParquetExporterSupplier extends AbstractExporterSupplier {

    public ParquetExporterSupplier() {
        super(List.of(ParquetProviderSupplier.FI_PARQUET));
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
        if (canProvideExporterFor(aFileName, aInfo)) {
            // Each accepted call builds a new exporter instance.
            return new ParquetTableExporter();
        }

        return null;
    }
}
