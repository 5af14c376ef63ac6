/*
 * Turns a SAS7BDAT file into a fully cached column table in one pass. provide hands read to the
 * base class's load as a callback. read first builds the table metadata from parso's file
 * properties and column list. It then reports that the metadata is loaded, streams every row into
 * one cached column per variable, completes those columns and rebuilds the metadata with the row
 * count. format renders each parso column format as SAS format text for the display format.
 */
package net.ralsania.datatable.provider.sas.sas7bdat;

import com.epam.parso.Column;
import com.epam.parso.ColumnFormat;
import com.epam.parso.SasFileProperties;
import com.epam.parso.date.OutputDateType;
import com.epam.parso.impl.SasFileConstants;
import com.epam.parso.impl.SasFileReaderImpl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads a SAS7BDAT file as a table through com.epam:parso, in the charset its header declares. Numeric columns are
 * DOUBLE (dates stay SAS day and second counts, missing values are {@code .}), character columns STRING; formats,
 * labels and lengths come along.
 */
public class BdatTableProvider extends AbstractDataTableProvider {

	/** The SAS encoding ids of the SAS7BDAT header with the names of their Java charsets. */
	public static final Map<Byte, String> SAS_CHARACTER_ENCODINGS = SasFileConstants.SAS_CHARACTER_ENCODINGS;

	public BdatTableProvider() {
		setName("BdatTableProvider"); //$NON-NLS-1$
		setDescription("Reads a SAS7BDAT file as a data table."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		// Returns the supplier's own list, so the provider and its supplier name the same file
		// type.
		return BdatProviderSupplier.FIS;
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return load(() -> read(aUri));
	}

	private IDataTable read(URI aUri) throws IOException {
		// The stream gets a 64 KiB buffer (1 << 16), and try-with-resources closes it whether
		// reading succeeds or throws.
		try (InputStream in = new BufferedInputStream(URIHelper.openStream(aUri), 1 << 16)) {
			// With a null encoding, parso decodes in the charset the header declares, and
			// SAS_VALUE keeps dates as SAS day and second counts.
			SasFileReaderImpl reader = new SasFileReaderImpl(in, null, OutputDateType.SAS_VALUE);
			SasFileProperties props = reader.getSasFileProperties();
			DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
			// A blank or missing dataset name falls back to the URI-only overload; any other name
			// is trimmed first.
			if (props.getName() != null && !props.getName().isBlank()) {
				dtms.setTable(aUri, props.getName().trim());
			} else {
				dtms.setTable(aUri);
			}
			dtms.setFileFormat("SAS7BDAT", props.getSasRelease()); //$NON-NLS-1$
			dtms.setDatasetSize(aUri);
			// The encoding is recorded only when the header names one, and it is marked DECLARED.
			if (props.getEncoding() != null) {
				dtms.setEncoding(props.getEncoding(), "DECLARED"); //$NON-NLS-1$
			}
			List<Column> cols = reader.getColumns();
			for (Column col : cols) {
				// A column whose Java type is a Number subclass is numeric; every other type
				// becomes a STRING column.
				boolean numeric = Number.class.isAssignableFrom(col.getType());
				var b = dtms.addColumn(col.getName(), numeric ? DataValueType.DOUBLE : DataValueType.STRING)
						.length(col.getLength()).nativeType(numeric ? "num" : "char"); //$NON-NLS-1$ //$NON-NLS-2$
				// Empty labels are skipped; unlike the file label, a column label is not trimmed.
				if (col.getLabel() != null && !col.getLabel().isEmpty()) {
					b.label(col.getLabel());
				}
				String format = format(col.getFormat());
				if (format != null) {
					b.displayFormat(format);
				}
			}
			var tb = dtms.getTableMeta();
			if (props.getFileLabel() != null && !props.getFileLabel().isBlank()) {
				tb.label(props.getFileLabel().trim());
			}
			DataTableMeta meta = tb.build();
			// The column count is reported as soon as the metadata is built, before any row is
			// read.
			fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, cols.size());
			CachedDataTableColumn[] columns = createCachedColumns(meta);
			long rows = 0;
			// The increment sits in the loop update, so it counts only rows that were stored; a
			// null row ends the loop.
			for (Object[] row = reader.readNext(); row != null; row = reader.readNext(), rows++) {
				for (int c = 0; c < columns.length; c++) {
					Object v = row[c];
					// Parso gives null for a missing number, which numeric columns store as
					// MissingValue.MIS; a null in a STRING column stays null.
					columns[c].addElement(v == null && meta.getColumn(c).getType() == DataValueType.DOUBLE
							? MissingValue.MIS : v);
				}
			}
			for (CachedDataTableColumn column : columns) {
				column.complete();
			}
			// The row count is only known after the scan, so the metadata is rebuilt with it as
			// both the row count and the total row count.
			return new ColumnCachedDataTable(meta.toBuilder().rowCount(rows).totalRowCount(rows).build(), columns);
		}
	}

	/** The format as text, e.g. {@code DATE9.} or {@code 8.2}; null for none. */
	private static @Nullable String format(@Nullable ColumnFormat aFormat) {
		// Null or empty formats give null, so no display format is set.
		if (aFormat == null || aFormat.isEmpty()) {
			return null;
		}
		// A zero width or precision is left out: DATE, 9, 0 gives DATE9.; an empty name with 8, 2
		// gives 8.2; BEST with 0, 0 gives BEST.
		return aFormat.getName() + (aFormat.getWidth() > 0 ? aFormat.getWidth() : "") + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ (aFormat.getPrecision() > 0 ? aFormat.getPrecision() : ""); //$NON-NLS-1$
	}
}
