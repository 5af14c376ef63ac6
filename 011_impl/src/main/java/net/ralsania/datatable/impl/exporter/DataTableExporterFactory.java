package net.ralsania.datatable.impl.exporter;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.exporter.IExporterSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.GenericServiceFactory;

import org.jspecify.annotations.Nullable;

/**
 * Singleton factory adapter for {@link IExporterSupplier}.
 */
public class DataTableExporterFactory extends GenericServiceFactory<IExporterSupplier, IDataTableExporter>
{
    private static volatile @Nullable DataTableExporterFactory instance;

    /**
     * Returns the shared instance, creating it lazily on first access.
     *
     * @return the shared instance
     */
    @SuppressWarnings("null")
    public static DataTableExporterFactory getFactory()
    {
        // The volatile field is read into a local so the common path reads it once. The second
        // read inside the lock stops two threads from both creating an instance.
        DataTableExporterFactory res = instance;
        if (res == null)
        {
            synchronized (DataTableExporterFactory.class)
            {
                res = instance;
                if (res == null)
                {
                    res = instance = new DataTableExporterFactory();
                }
            }
        }
        return res;
    }

    /**
     * Constructor.
     */
    public DataTableExporterFactory()
    {
        super(IExporterSupplier.class);
    }

    /**
     * Return infos regarding all provided formats
     *
     * @return information about all provided formats
     */
    public List<FileInfo> getFormatInfos()
    {
        // A new list is built on every call, in supplier order. Duplicates across suppliers are
        // kept.
        List<FileInfo> res = new ArrayList<>();
        for (IExporterSupplier ps : this.getSuppliers())
        {
            res.addAll(ps.getSupportedExportFormats());
        }
        return res;
    }

    /**
     * Determines the format specification from a file name based on the provided formats.<br>
     * This is done by using the first matching format from all registered formats' as decided by
     * {@link FileInfo#findByFileName(String, List)}.
     *
     * @param aFileName
     *            the file name to get the format for
     * @return the format or <code>null</code> if the format could not be determined
     */
    public @Nullable FileInfo resolveFormatFromFileName(@Nullable String aFileName)
    {
        return FileInfo.findByFileName(aFileName, this.getFormatInfos());
    }

    public @Nullable IDataTableExporter getExporterFor(String aFileName, @Nullable FileInfo aFormatInfo)
    {
        for (IExporterSupplier ps : this.getSuppliers())
        {
            // The first supplier that both accepts the name and returns a non-null exporter wins.
            // A supplier that accepts but returns null is passed over.
            if (ps.canProvideExporterFor(aFileName, aFormatInfo))
            {
                IDataTableExporter res = ps.getDataTableExporter(aFileName, aFormatInfo);
                if (res != null)
                {
                    return res;
                }
            }
        }
        return null;
    }
}
