/*
 * Writes one table to a CDT file. It reads four optional properties, turns blank strings into
 * null, and passes them to CdtWriter.write. Progress events are fired around that call: start,
 * then metadata, then done. Any IOException or RuntimeException from the metadata event, the write
 * or the done event fires a failed event and is rethrown.
 */
package net.ralsania.datatable.exporter.cdt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.cdt.CdtWriter;

import org.jspecify.annotations.Nullable;

/**
 * Exports a single {@link net.ralsania.datatable.IDataTable} to a CDT file. Any
 * column arguments are ignored.
 */
public class CdtTableExporter extends AbstractDataTableExporter {

	public static final Property DATASET_NAME = Property.forString("Dataset Name",
			"Override the dataset name written to the header. Blank falls back to the table's name.",
			"").withMaxLength(0);

	public static final Property DATASET_LABEL = Property.forString("Dataset Label",
			"Override the dataset label written to the header. Blank falls back to the table's label.",
			"");

	public static final Property DATASET_CLASS = Property.forString("Dataset Class",
			"Optional class attribute (e.g. 'BDS', 'OCCDS') written to the dataset header.",
			"");

	public static final Property APPEND = Property.forBoolean("Append",
			"Append as a new dataset block to an existing CDT file instead of replacing it.", false);

	private static final List<Property> PROPERTIES = List.of(DATASET_NAME, DATASET_LABEL, DATASET_CLASS, APPEND);

	public CdtTableExporter() {
		super(PROPERTIES);
	}

	@Override
	public void export(final IDataTable aTable, final FileInfo aInfo, final Map<Property, String> aProperties,
			final Path aPath, final int... aColumns) throws IOException, IndexOutOfBoundsException {
		// A null property map is treated as empty, so each lookup below falls back to the
		// property's default.
		final Map<Property, String> properties = (aProperties != null) ? aProperties : Collections.emptyMap();
		// Blank or null overrides reach CdtWriter as null rather than as empty strings.
		final String datasetName = nullIfBlank(getStringValue(DATASET_NAME, properties.get(DATASET_NAME)));
		final String datasetLabel = nullIfBlank(getStringValue(DATASET_LABEL, properties.get(DATASET_LABEL)));
		final String datasetClass = nullIfBlank(getStringValue(DATASET_CLASS, properties.get(DATASET_CLASS)));
		// Append is used only when the property is true and the target already exists, so
		// Append=true on a missing path writes a fresh file.
		final boolean append = getBooleanValue(APPEND, properties.get(APPEND)) && Files.exists(aPath);

		// This call is outside the try, so an exception it throws propagates without an
		// EXPORT_FAILED event.
		fireStartEventAndFailOnAbort(aTable);
		try {
			fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);
			CdtWriter.write(aTable, datasetName, datasetLabel, datasetClass, aPath, append);
			// The done event carries the table's row count, while the metadata event above carries
			// 0.
			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
		} catch (IOException | RuntimeException ex) {
			try {
				fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
			} catch (RuntimeException evtEx) {
				// An exception from the failed event is attached as suppressed, so the original
				// write error is what the caller sees.
				ex.addSuppressed(evtEx);
			}
			throw ex;
		}
	}

	private static @Nullable String nullIfBlank(final @Nullable String aValue) {
		return CDT.isBlankOrNull(aValue) ? null : aValue;
	}
}
