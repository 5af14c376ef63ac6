package net.ralsania.datatable.exporter;

import java.util.List;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * Some libraries supply multiple importers or exporters. They need to implement this interface to appear as a supplier
 * of exporters.
 */
public interface IExporterSupplier {

    /**
     * Check whether an exporter from this library can be created.
     *
     * @param aFileName
     *            name of the file to export to; decides the format via its extension if no file info was supplied.
     * @param aFileInfo
     *            file info descriptor of the format to export to; decides if given.
     * @return whether an exporter from this library can be created.
     */
	default boolean canProvideExporterFor(String aFileName, @Nullable FileInfo aFileInfo) {
		List<FileInfo> supportedFiles = getSupportedExportFormats();

		// A given file info decides alone: the file name is not consulted, and the check relies on
		// FileInfo equality.
		if (aFileInfo != null) {
			return supportedFiles.contains(aFileInfo);
		} else if (aFileName != null && aFileName.indexOf('.') >= 0) {
			String ext = CDT.getAfterLast(aFileName, '.');
			for (FileInfo fi : supportedFiles) {
				if (ext.equalsIgnoreCase(fi.getFileExtension())) {
					return true;
				}
			}
		}

		// A null name, a name without a dot, or an unmatched extension means no exporter.
		return false;
	}

    /**
     * @return descriptors for all formats which this library can export to.
     */
    List<FileInfo> getSupportedExportFormats();

    /**
	 * Return an exporter from this library.
	 *
	 * @param aName
	 *            name of the target to export to
	 * @param aFileInfo
	 *            file info descriptor of the format to export to
	 * @return an exporter from this library or null if none has been found
	 */
	@Nullable
	IDataTableExporter getDataTableExporter(String aName, @Nullable FileInfo aFileInfo);
}
