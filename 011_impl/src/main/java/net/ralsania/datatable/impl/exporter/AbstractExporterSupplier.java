package net.ralsania.datatable.impl.exporter;

import java.util.List;

import lombok.NonNull;

import net.ralsania.datatable.exporter.IExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * Base of {@link IExporterSupplier}s with a fixed list of export formats; whether a file can be exported is decided by
 * the default {@link IExporterSupplier#canProvideExporterFor(String, FileInfo)}.
 */
public abstract class AbstractExporterSupplier implements IExporterSupplier {

    private final List<FileInfo> supportedExportFormats;

    protected AbstractExporterSupplier(@NonNull List<FileInfo> aSupportedExportFormats) {
        supportedExportFormats = List.copyOf(aSupportedExportFormats);
    }

    @Override
    public List<FileInfo> getSupportedExportFormats() {
        return supportedExportFormats;
    }
}
