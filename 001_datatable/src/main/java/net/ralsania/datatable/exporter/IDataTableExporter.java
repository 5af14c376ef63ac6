package net.ralsania.datatable.exporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Interface for export modules. It works very similar to the import module IDataTableReader, but allows for more
 * optional specific settings like header names.
 *
 * <p>
 * It is based on the same principle of describing settings with {@link Property}s.
 */
public interface IDataTableExporter {

    /**
     * Export properties with file info, allowing for more specific properties based on the file.
     * <p>
     * If you have variable export properties, please override this method.
     *
     * @param aInfo
     *            file format descriptor
     * @return the exporters properties this implementation supports
     */
    default List<Property> getExportProperties(@Nullable FileInfo aInfo) {
        // Ignores aInfo and delegates. An exporter whose properties depend on the format overrides
        // this overload, and one with fixed properties overrides the other.
        return getExportProperties();
    }

    /**
     * Export properties independent of the file info.
     * <p>
     * If the export properties do not change, please override this method.
     *
     * @return the exporters properties this implementation supports
     */
    default List<Property> getExportProperties() {
        // Empty by default, so an exporter without settings overrides neither method. The list
        // from Collections.emptyList is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * A listener for exporting progress.
     *
     * @param listener
     *            the listener to notify about export progress
     */
    void setExportProgressListener(@Nullable IExportProgressListener listener);

    /**
     * The current export progress listener
     */
    IExportProgressListener getExportProgressListener();

    /**
     * Writes table data to the specified target. Please first configure properties with
     * {@link #getExportProperties(FileInfo)} and check if they are met.
     *
     * @param aDataTable
     *            the data table to export from
     * @param aTableInfo
     *            descriptor of the table format
     * @param aProperties
     *            export settings using {@link Property}s; they influence the format, some are mandatory; please check
     *            with {@link #getExportProperties(FileInfo)} prior to calling this method
     * @param aTarget
     *            the file to write data to
     * @param aColumnsToWrite
     *            the columns to write
     *
     * @throws IOException
     *             if writing failed
     * @throws IndexOutOfBoundsException
     *             if any column index is invalid
     */
    void export(IDataTable aDataTable, FileInfo aTableInfo, Map<Property, String> aProperties, Path aTarget, int... aColumnsToWrite)
            throws IOException, IndexOutOfBoundsException;//NOSONAR

}
