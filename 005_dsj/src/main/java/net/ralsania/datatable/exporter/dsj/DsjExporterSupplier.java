package net.ralsania.datatable.exporter.dsj;

import java.util.HashMap;
import java.util.Map;

import net.ralsania.cdisc.dsj.writer.DsjTableWriterFormat;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.dsj.DsjProviderSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Exporter supplier for CDISC DSJ (Data Set JSON).
 * <ul>
 * <li>JSON</li>
 * <li>NDJSON</li>
 * <li>DSJC</li>
 * </ul>
 */
public class DsjExporterSupplier extends AbstractExporterSupplier {

    /**
     * Keyed by FileInfo in a HashMap, so lookups depend on FileInfo's equals and hashCode.
     */
    private final Map<FileInfo, DsjTableWriterFormat> formats;

    public DsjExporterSupplier() {
        super(DsjProviderSupplier.FIS);
        formats = new HashMap<>();
        // Each file info maps to exactly one writer format; registering the same info again
        // replaces the earlier format.
        addExportFormat(DsjProviderSupplier.FI_DSJ_JSON, DsjTableWriterFormat.JSON);
        addExportFormat(DsjProviderSupplier.FI_DSJ_NDJSON, DsjTableWriterFormat.NDJSON);
        addExportFormat(DsjProviderSupplier.FI_DSJ_DSJC, DsjTableWriterFormat.DSJC);
    }

    private void addExportFormat(FileInfo aInfo, DsjTableWriterFormat aFormat) {
        formats.put(aInfo, aFormat);
    }

    /**
     * Return the format for the exporters of this supplier.
     * 
     * @param aInfo
     *            the file info to look the format up for
     * @return the format or <code>null</code> if none is known for this file
     *         info
     */
    public @Nullable DsjTableWriterFormat getFormatFor(FileInfo aInfo) {
        // An unregistered file info yields null rather than a default format.
        return formats.get(aInfo);
    }

    @Override
    public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo) {
        // Each call returns a new exporter, or null when this supplier cannot export the file.
        if (canProvideExporterFor(aFileName, aInfo))
            return new DsjTableExporter(this, aInfo);
        return null;
    }
}
