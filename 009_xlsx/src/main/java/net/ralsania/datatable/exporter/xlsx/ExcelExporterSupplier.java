/*
 * Offers the Excel workbook exporter for the file types the Excel provider reads, creating one
 * only for names or file infos it accepts.
 */
package net.ralsania.datatable.exporter.xlsx;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.xlsx.ExcelProviderSupplier;

import org.jspecify.annotations.Nullable;

/** Supplies the {@link ExcelTableExporter} for Excel workbooks. */
public class ExcelExporterSupplier extends AbstractExporterSupplier
{
    public ExcelExporterSupplier()
    {
        // Using the provider's file-info list keeps the exporter and the provider matched to the
        // same xlsx file type.
        super(ExcelProviderSupplier.FIS);
    }

    /**
     * Returns null for any name or file info outside that list.
     */
    @Override
    public @Nullable IDataTableExporter getDataTableExporter(String aFileName, @Nullable FileInfo aInfo)
    {
        // Each matching call gets a new exporter.
        return canProvideExporterFor(aFileName, aInfo) ? new ExcelTableExporter() : null;
    }
}
