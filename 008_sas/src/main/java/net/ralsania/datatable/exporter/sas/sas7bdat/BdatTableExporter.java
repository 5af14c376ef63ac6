/*
 * Exports an in-memory data table to a SAS7BDAT file through WriterBdat. export resolves the
 * charset and strict flag, fires the start event, then runs a preflight that gathers limit
 * violations (failing or warning as one set) and fixes each column's SAS type and byte width. It
 * then declares the dataset, variables and row count on the writer and streams every row, after
 * turning each cell into a writer value with extractValue and, for unix-epoch columns,
 * UnixEpochConversion. A failure while writing deletes the partial file, and any IOException or
 * RuntimeException inside the outer try fires EXPORT_FAILED before being rethrown.
 */
package net.ralsania.datatable.exporter.sas.sas7bdat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent.EventType;
import net.ralsania.datatable.exporter.sas.EncodedWidth;
import net.ralsania.datatable.exporter.sas.FailedExportRollback;
import net.ralsania.datatable.exporter.sas.UnixEpochConversion;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.provider.sas.sas7bdat.BdatTableProvider;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.bdat.write.WriterBdat;
import net.ralsania.sasutils.bdat.write.WriterVariable;

import org.jspecify.annotations.Nullable;

public class BdatTableExporter extends AbstractDataTableExporter {

	private static final System.Logger LOGGER = System.getLogger(BdatTableExporter.class.getName());

	/** Default per-value width for numeric variables: 8 bytes (a SAS double). */
	private static final int DEFAULT_NUMERIC_WIDTH = 8;

	public static final Property DATASET_NAME = Property
			.forString("Dataset Name", "The dataset name written into the SAS7BDAT header (max 32 characters).", "") //$NON-NLS-1$ //$NON-NLS-2$
			.withMaxLength(SasExportLimits.BDAT.datasetNameLen());

	public static final Property FILE_LABEL = Property.forString("File Label", //$NON-NLS-1$
			"The file label written into the SAS7BDAT header.", ""); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Property CHARSET = Property.forString("Charset", //$NON-NLS-1$
			"The character set used for encoding string values.", //$NON-NLS-1$
			StandardCharsets.UTF_8.toString());

	public static final Property STRICT_LIMITS = Property.forBoolean("Strict Limits", //$NON-NLS-1$
			"Fail the export when a name, label, format or value exceeds the SAS7BDAT limits " //$NON-NLS-1$
					+ "instead of exporting with a warning.", //$NON-NLS-1$
			false);

	private static final List<Property> PROPERTIES = List.of(DATASET_NAME, FILE_LABEL, CHARSET, STRICT_LIMITS);

	/**
	 * Rows between ROW_EXPORTED progress events; with 7845, events fire after rows at index 7845,
	 * 15690 and so on, and never for index 0.
	 */
	@Getter
	@Setter
	private int eventBlockSize = 7845;

	public BdatTableExporter() {
		super(PROPERTIES);
	}

	@Override
	public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
			int... aColumns) throws IOException, IndexOutOfBoundsException {
		// With no column selection, every column index is used, so aColumns[c] always names the
		// table column behind columns[c] in the row loop.
		if (CDT.isEmptyOrNull(aColumns)) {
			aColumns = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
		}
		// A null property map is treated as empty, so the lookups below need no null check.
		Map<Property, String> p = (aProperties != null) ? aProperties : Collections.emptyMap();

		// Resolved before the start event and outside the try, so an unknown charset throws
		// without firing EXPORT_FAILED.
		Charset charset = retrieveCharset(p);
		boolean strict = getBooleanValue(STRICT_LIMITS, p.get(STRICT_LIMITS));

		fireStartEventAndFailOnAbort(aTable);
		// Passed as the row count for metadata and failure events, and as the byte count kept by
		// rollback, where 0 means the file is deleted.
		long zeroRows = 0L;

		try {
			String tableName = getStringValue(DATASET_NAME, p.get(DATASET_NAME));
			// An empty property falls back to the table's own name; the label below falls back the
			// same way.
			if (tableName.isEmpty()) {
				tableName = aTable.getMetaData().getName();
			}
			String tableLabel = getStringValue(FILE_LABEL, p.get(FILE_LABEL));
			if (tableLabel.isEmpty()) {
				tableLabel = aTable.getMetaData().getLabel();
			}

			IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(aColumns)
					.toArray(IDataTableColumnMeta[]::new);
			if (columns.length == 0) {
				throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName())); //$NON-NLS-1$
			}
			// messages name the bare file, not the full path
			Path fileNamePath = aPath.getFileName();
			String target = fileNamePath != null ? fileNamePath.toString() : aPath.toString();

			// preflight: collect one aggregated violation set, then fail/warn as a unit so the
			// strict message lists every violation at once
			List<SasExportLimits.Violation> violations = new ArrayList<>(
					SasExportLimits.check(columns, tableName, tableLabel, SasExportLimits.BDAT, charset));
			// The file-name case check adds to the same list, so strict mode reports it together
			// with the column violations.
			SasExportLimits.checkFileNameCase(aPath, violations);
			// these fail regardless of strict mode
			SasExportLimits.failOnEmptyNames(columns, target);
			SasExportLimits.failOnInvalidNames(columns, target);
			SasExportLimits.failOnUnencodableMetadata(columns, tableName, tableLabel, charset, target);
			SasExportLimits.failOnNameCollisions(columns, SasExportLimits.BDAT, target, charset);

			VariableType[] varTypes = new VariableType[columns.length];
			int[] widths = new int[columns.length];
			for (int i = 0; i < columns.length; i++) {
				IDataTableColumnMeta col = columns[i];
				varTypes[i] = mapType(col.getType());
				// Width is the longest encoded value, e.g. "ab" and "é" in UTF-8 both encode to 2
				// bytes, giving 2. A column with no text gets its metadata length, and Math.max
				// lifts 0 or below to 1.
				if (varTypes[i] == VariableType.CHARACTER) {
					// widest encoded value, at least 1 byte
					int width = EncodedWidth.maxEncodedWidth(col, aTable.getColumn(col.getIndex()), charset, target); 
					width = Math.max(width, 1);
					if (width > SasExportLimits.BDAT.maxCharWidth()) {
						violations.add(SasExportLimits.widthViolation(col.getName(), width, SasExportLimits.BDAT));
					}
					// An over-limit width is already recorded as a violation; the declared width
					// is still capped, e.g. 40000 becomes 32767, so non-strict exports go on.
					widths[i] = Math.min(width, 32767);
				} else {
					widths[i] = DEFAULT_NUMERIC_WIDTH;
				}
			}
			violations.addAll(SasExportLimits.formatTypeViolations(columns));
			// Strict mode throws once with every collected violation; otherwise they are logged
			// and the export continues.
			if (strict) {
				SasExportLimits.failOnViolations(violations, target);
			} else {
				SasExportLimits.warnOnViolations(LOGGER, violations, target);
			}

			// write — a streaming writer can leave a partial file on failure; delete it so no
			// truncated file looks usable.
			try (OutputStream out = Files.newOutputStream(aPath)) {
				WriterBdat writer = new WriterBdat();
				// Slots stay null for columns that are not numeric unix-epoch temporals, and the
				// row loop skips conversion for those.
				@Nullable UnixEpochConversion[] conversions = new UnixEpochConversion[columns.length];

				// The metadata fallback may yield null, so the header setters are called only for
				// non-empty values.
				if (tableName != null && !tableName.isEmpty()) {
					writer.setDatasetName(tableName);
				}
				if (tableLabel != null && !tableLabel.isEmpty()) {
					writer.setFileLabel(tableLabel);
				}
				// The header gets the SAS id matching the charset, or 0 with a logged warning when
				// none matches.
				int sasEncodingId = lookupSasEncodingId(charset);
				writer.setCharset(charset, sasEncodingId);
				for (int i = 0; i < columns.length; i++) {
					IDataTableColumnMeta col = columns[i];
					// name as stored within the SAS7BDAT limits
					String name = SasExportLimits.storedName(col.getName(), SasExportLimits.BDAT, charset);
					// Variables are added in columns order, which is also the order of each row
					// array passed to writeRow.
					WriterVariable variable = writer.addVariable(name, varTypes[i], widths[i]);
					// format in a form SAS7BDAT can store
					String format = SasExportLimits.writableFormat(col);
					if (format != null && !format.isEmpty()) {
						variable.setFormat(format);
					}
					conversions[i] = UnixEpochConversion.forColumn(col);
					String label = col.getLabel();
					if (label != null && !label.isEmpty()) {
						variable.setLabel(label);
					}
				}

				long rowCount = aTable.getRowCount();
				// The row count is declared before any row, which is why the loop reads exactly
				// rowCount rows.
				writer.beginWrite(out, rowCount);
				fireEventAndFailOnAbort(aTable, EventType.METADATA_EXPORTED, zeroRows);

				// the row count is declared up front; rows past rowCount are never read
				@Nullable Object[] rowValues = new Object[columns.length];
				// rowValues is reused for every row; each slot is overwritten before writeRow, so
				// no value carries over.
				for (long idx = 0; idx < rowCount; idx++) {
					IDataTableRow row = aTable.getRow(idx);
					for (int c = 0; c < columns.length; c++) {
						// Missing markers are resolved first, so the epoch conversion sees either
						// a plain Number or a value it passes through unchanged.
						rowValues[c] = extractValue(row.getValue(aColumns[c]),
								varTypes[c] == VariableType.CHARACTER);
						if (conversions[c] != null) {
							rowValues[c] = conversions[c].apply(rowValues[c]);
						}
					}
					writer.writeRow(rowValues);

					if (idx > 0L && (idx % eventBlockSize) == 0L) {
						fireEventAndFailOnAbort(aTable, EventType.ROW_EXPORTED, idx);
					}
				}

				// Finishes the file before the try-with-resources closes the stream; EXPORT_DONE
				// reports the full declared row count.
				writer.endWrite();
				fireEvent(aTable, EventType.EXPORT_DONE, rowCount);
			} catch (IOException | RuntimeException ex) {
				// With zeroRows as keep size the file is deleted; a failing delete is attached to
				// ex as suppressed, and ex is rethrown for the outer handler.
				FailedExportRollback.rollback(aPath, zeroRows, ex);
				throw ex;
			}
		} catch (IOException | RuntimeException ex) {
			fireEvent(aTable, EventType.EXPORT_FAILED, zeroRows);
			throw ex;
		}
	}

	private static VariableType mapType(DataValueType type) {
		// everything but STRING is written as numeric
		if (type == DataValueType.STRING) {
			return VariableType.CHARACTER;
		}
		return VariableType.NUMERIC;
	}

	/**
	 * Charset.forName's IllegalArgumentException is rewrapped as IOException so callers see one
	 * failure type; reportingEncoder is then called with the resolved charset.
	 */
	protected Charset retrieveCharset(Map<Property, String> aProperties) throws IOException {
		String cs = getStringValue(CHARSET, aProperties.get(CHARSET));
		Charset charset;
		try {
			charset = Charset.forName(cs);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Unknown charset: " + cs, ex); //$NON-NLS-1$
		}
		// called for its validation of the charset; the encoder itself is not used here
		SasExportLimits.reportingEncoder(charset);
		return charset;
	}

	/**
	 * Looks up the lowest SAS encoding id in {@link BdatTableProvider#SAS_CHARACTER_ENCODINGS}
	 * whose name matches {@code aCharset}. Falls back to {@code 0} with a warning.
	 */
	static int lookupSasEncodingId(Charset aCharset) {
		String name = aCharset.name();
		Byte best = null;
		// Keys are compared unsigned, so a key byte of 0x80 counts as 128, not -128, and a lower
		// unsigned id wins when several names match.
		for (Map.Entry<Byte, String> e : BdatTableProvider.SAS_CHARACTER_ENCODINGS.entrySet()) {
			if (name.equalsIgnoreCase(e.getValue())
					&& (best == null || (e.getKey() & 0xFF) < (best & 0xFF))) {
				best = e.getKey();
			}
		}
		if (best == null) {
			LOGGER.log(System.Logger.Level.WARNING, "No SAS encoding ID known for charset ''{0}''" //$NON-NLS-1$
					+ "; using 0 (default) in the BDAT header. The file may not round-trip " //$NON-NLS-1$
					+ "non-ASCII characters correctly.", name); //$NON-NLS-1$
			return 0;
		}
		// Returned unsigned, so ids above 127 reach the writer as 128 to 255.
		return best & 0xFF;
	}

	/**
	 * A bare MissingValue and a missing IDataValue wrapping one both become a SAS missing NaN for
	 * numeric variables; other missing or invalid values become null for numerics, and character
	 * variables always get an empty string.
	 */
	private static @Nullable Object extractValue(@Nullable Object raw, boolean aCharacter) {
		if (raw == null) {
			return null;
		}
		if (raw instanceof MissingValue mv) {
			// character variables get a blank body for missing values
			return aCharacter ? "" : Double.valueOf(toSasMissingNaN(mv)); //$NON-NLS-1$
		}
		if (raw instanceof IDataValue dv) {
			if (dv.isMissingOrInvalid()) {
				Object inner = dv.getValue();
				if (inner instanceof MissingValue mv) {
					return aCharacter ? "" : Double.valueOf(toSasMissingNaN(mv)); //$NON-NLS-1$
				}
				return aCharacter ? "" : null; //$NON-NLS-1$
			}
			return dv.getValue();
		}
		return raw;
	}

	/**
	 * Maps an internal {@link MissingValue} marker byte (taken unsigned) to its SAS missing-value
	 * NaN.
	 */
	private static double toSasMissingNaN(MissingValue mv) {
		// The marker byte is masked to 0 to 255 before WriterBdat.missingDouble maps it to a NaN.
		return WriterBdat.missingDouble(mv.getValue() & 0xFF);
	}

}
