package net.ralsania.datatable.exporter.rds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.formats.FormatSpec;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.impl.formats.SASFormatFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueComplex;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.datatable.values.TemporalOrigin;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.writer.RDataWriter;

import org.jspecify.annotations.Nullable;

/**
 * DataTableExporter that writes IDataTable data to R's RDS/RDA/RData binary
 * formats.
 *
 * <p>
 * Single-table formats (.rds) write one table. Workspace formats (.rda,
 * .rdata) can optionally append a new table to an existing workspace file via
 * the "Append" export property.
 *
 * <p>
 * Type mapping from IDataTable to R types:
 * <ul>
 * <li>STRING &rarr; STRING (character vector); STRING columns whose distinct
 * non-null values are fewer than half the row count are emitted as INT32
 * factors with sorted levels</li>
 * <li>LONG &rarr; INT32 (integer) &mdash; values outside
 * ({@code [-Integer.MAX_VALUE, Integer.MAX_VALUE]}) are written as
 * {@code NA} and a warning is logged with the count and a sample value</li>
 * <li>DOUBLE &rarr; REAL (numeric vector)</li>
 * <li>BOOLEAN &rarr; LOGICAL</li>
 * <li>COMPLEX &rarr; COMPLEX (complex vector)</li>
 * <li>numeric columns with a date/timestamp format &rarr; DATE/TIMESTAMP</li>
 * </ul>
 */
public class RdataTableExporter extends AbstractDataTableExporter {

	private static final System.Logger LOGGER = System.getLogger(RdataTableExporter.class.getName());

	/**
	 * The chosen value is passed to RDataCompression.valueOf, so each choice must match an enum
	 * constant name exactly.
	 */
	public static final Property COMPRESSION = Property.forOneOf("Compression",
			"The compression algorithm to use for the output file.", "GZIP",
			new String[] { "NONE", "GZIP", "BZIP2", "LZMA" });

	public static final Property APPEND = Property.forBoolean("Append",
			"Append as a new table to an existing workspace file (.rda/.rdata) instead of replacing it.", false);

	private static final List<Property> PROPERTIES = List.of(COMPRESSION, APPEND);

	public RdataTableExporter() {
		super(PROPERTIES);
	}

	@Override
	public List<Property> getExportProperties(@Nullable FileInfo aInfo) {
		boolean workspace = RdataProviderSupplier.FI_RDATA.equals(aInfo) || RdataProviderSupplier.FI_RDA.equals(aInfo);
		if (workspace) {
			return getExportProperties();
		}
		// Append is offered only for .rda/.rdata file infos, because single-table .rds files
		// cannot hold a second table.
		return getExportProperties().stream().filter(prop -> !APPEND.equals(prop)).toList();
	}

	@Override
	public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
			int... aColumns) throws IOException {

		int[] cols = aColumns;
		if (CDT.isEmptyOrNull(cols)) {
			// A null or empty selection exports every column, in metadata order.
			cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
		}

		// A null property map is treated as empty, so each property is resolved from a null value.
		Map<Property, String> p = aProperties != null ? aProperties : Collections.emptyMap();
		boolean append = booleanProperty(APPEND, p.get(APPEND));
		boolean isWorkspace = RdataProviderSupplier.FI_RDATA.equals(aInfo)
				|| RdataProviderSupplier.FI_RDA.equals(aInfo);

		// Rejected before the start event, so an invalid request never reports as started.
		if (append && !isWorkspace) {
			throw new IOException("Append is not supported for .rds files. Use .rda or .rdata instead.");
		}

		fireStartEventAndFailOnAbort(aTable);

		try {
			// Read existing workspace if appending
			@Nullable
			List<RDataTable> existingTables = null;
			// The existing workspace must be read before the output stream opens:
			// Files.newOutputStream truncates the file, and reading afterwards would lose the old
			// tables. A missing or zero-length file counts as no workspace.
			if (isWorkspace && append && Files.exists(aPath) && Files.size(aPath) > 0) {
				existingTables = JRData.read(aPath).getTables();
			}

			// The name is checked against the existing tables so an appended table never replaces
			// one of the same name.
			String tableName = resolveTableName(aTable, existingTables);
			RDataTable rTable = convertTable(aTable, tableName, cols);

			// All values are converted before this event, so an abort here leaves the target file
			// untouched.
			fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0);

			RDataWriter writer = new RDataWriter();
			// An unknown compression name throws IllegalArgumentException, which the catch below
			// reports as EXPORT_FAILED.
			writer.setCompression(RDataCompression.valueOf(stringProperty(COMPRESSION, p.get(COMPRESSION))));

			// Creates the file or truncates it; from here on the previous content is gone.
			try (var out = Files.newOutputStream(aPath)) {
				if (isWorkspace) {
					List<RDataTable> tables;
					if (existingTables != null) {
						// Copied into a new list so adding does not touch the list held by the
						// read result.
						tables = new ArrayList<>(existingTables);
						tables.add(rTable);
					} else {
						tables = List.of(rTable);
					}
					writer.write(out, tables);
				} else {
					writer.write(out, rTable);
				}
			}

			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
		} catch (IOException | RuntimeException ex) {
			fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0);
			throw ex;
		}
	}

	private boolean booleanProperty(Property aProperty, @Nullable String aValue) {
		return getBooleanValue(aProperty, aValue);
	}

	private String stringProperty(Property aProperty, @Nullable String aValue) {
		return getStringValue(aProperty, aValue);
	}

	/**
	 * If a table with the given name already exists in the list, append a numeric
	 * suffix (_2, _3, ...) until a unique name is found.
	 */
	private String uniqueTableName(List<RDataTable> aExisting, String aName) {
		var names = aExisting.stream().map(RDataTable::getName).collect(Collectors.toSet());
		if (!names.contains(aName)) {
			return aName;
		}
		int suffix = 2;
		// Suffixes start at 2. For example, with existing names {data, data_2}, "data" becomes
		// "data_3".
		while (names.contains(aName + "_" + suffix)) {
			suffix++;
		}
		return aName + "_" + suffix;
	}

	private String resolveTableName(IDataTable aTable, @Nullable List<RDataTable> aExisting) {
		String tableName = aTable.getMetaData().getName();
		// A null or empty metadata name falls back to "data".
		if (tableName == null || tableName.isEmpty()) {
			tableName = "data";
		}

		if (aExisting != null) {
			tableName = uniqueTableName(aExisting, tableName);
		}

		return tableName;
	}

	private RDataTable convertTable(IDataTable aTable, String aTableName, int... aColumns) {
		RDataTable rTable = new RDataTable(aTableName);

		String tableLabel = aTable.getMetaData().getLabel();
		if (tableLabel != null && !tableLabel.isEmpty()) {
			rTable.setLabel(tableLabel);
		}

		IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(aColumns)
				.toArray(IDataTableColumnMeta[]::new);
		int rowCount = (int) aTable.getRowCount();

		for (IDataTableColumnMeta colMeta : columns) {
			rTable.addColumn(convertColumn(aTable, colMeta, rowCount));
		}

		return rTable;
	}

	private RDataColumn convertColumn(IDataTable aTable, IDataTableColumnMeta colMeta, int rowCount) {
		DataValueType dvType = colMeta.getType();
		@Nullable String displayFormat = colMeta.getDisplayFormat();
		String nativeType = colMeta.getNativeType();
		int colIdx = colMeta.getIndex();

		boolean numeric = dvType == DataValueType.LONG || dvType == DataValueType.DOUBLE;
		// Only a warning: a format that does not fit still leaves the values written unchanged.
		if (displayFormat != null && !displayFormat.isBlank() && !fitsColumn(displayFormat, dvType)) {
			String name = colMeta.getName();
			String format = displayFormat;
			// The supplier form builds the message only when WARNING is enabled.
			LOGGER.log(System.Logger.Level.WARNING, () -> "RDS export: column " + name + ": display format '" + format
					+ "' does not fit a " + (numeric ? "numeric" : dvType.name())
					+ " column; the values are written, the format is not");
		}

		// Only numeric columns are typed by their display format; other columns
		// are typed by their native type and value type alone.
		@Nullable String typingFormat = numeric ? displayFormat : null;

		// Determine the R type
		RDataType rType = mapType(dvType, typingFormat, nativeType);

		// Factor preservation: a STRING column mapped to INT32 is always emitted
		// as a factor; other STRING columns become factors when fewer than half
		// of their rows hold distinct non-null values.
		boolean factorPreservation = dvType == DataValueType.STRING && rType == RDataType.INT32;
		// STRING columns that map to any other R type, such as DATE through a native type, fall
		// through to the generic path below.
		if (dvType == DataValueType.STRING && (rType == RDataType.STRING || factorPreservation)) {
			return buildStringOrFactorColumn(aTable, colMeta, rowCount, factorPreservation);
		}

		RDataColumn rCol = new RDataColumn(colMeta.getName(), rType, rowCount);
		applyLabel(rCol, colMeta);

		// The offset is non-zero only for a SAS date format on DATE or a SAS datetime format on
		// TIMESTAMP.
		double epochOffset = epochOffsetFor(rType, typingFormat);

		switch (rType) {
		case STRING -> populateStringColumn(aTable, colIdx, rCol, rowCount);
		// Plain REAL columns are never shifted.
		case REAL -> populateRealColumn(aTable, colIdx, rCol, rowCount, 0.0);
		case DATE, TIMESTAMP -> populateRealColumn(aTable, colIdx, rCol, rowCount, epochOffset);
		case INT32 -> populateIntColumn(aTable, colIdx, rCol, rowCount);
		case LOGICAL -> populateLogicalColumn(aTable, colIdx, rCol, rowCount);
		case COMPLEX -> populateComplexColumn(aTable, colIdx, rCol, rowCount);
		// Other R types get no values populated.
		default -> {}
		}

		// Set timezone attribute for Rtimestamp columns with timezone
		if (rType == RDataType.TIMESTAMP && typingFormat != null) {
			// Set only for the "Rtimestamp[tz]" form. For example, "Rtimestamp[UTC]" yields tzone
			// "UTC".
			String tz = extractTimezone(typingFormat);
			if (tz != null) {
				rCol.putAttribute("tzone", tz);
			}
		}

		return rCol;
	}

	/**
	 * Compute the value-shift offset (in days for DATE, seconds for TIMESTAMP) to
	 * apply to the column&apos;s numeric values.
	 *
	 * <p>
	 * For the R formats {@code Rdate} / {@code Rtimestamp} the underlying number
	 * is already in R's epoch -- offset is {@code 0}.
	 * </p>
	 *
	 * <p>
	 * For SAS date formats on DATE columns and SAS datetime formats on TIMESTAMP
	 * columns the values are shifted from the SAS epoch into R's epoch.
	 * </p>
	 */
	private static double epochOffsetFor(RDataType rType, @Nullable String displayFormat) {
		if (displayFormat == null) {
			return 0.0;
		}
		// startsWith also covers the "Rtimestamp[tz]" variants.
		if (displayFormat.equals("Rdate") || displayFormat.startsWith("Rtimestamp")) {
			return 0.0;
		}
		if (isSasDateFormat(displayFormat) && rType == RDataType.DATE) {
			// The offset is negated so values move from the SAS epoch into R's epoch.
			return -TemporalOrigin.OFFSET_DAYS;
		}
		if (isSasDateTimeFormat(displayFormat) && rType == RDataType.TIMESTAMP) {
			return -TemporalOrigin.OFFSET_SECONDS;
		}
		// Any other format: values are written unshifted.
		return 0.0;
	}

	/**
	 * Build a STRING column, or an INT32 factor column when factor preservation
	 * applies ({@code forceFactor} for a persisted factor source, or the
	 * fewer-than-half-unique-values rule otherwise).
	 */
	private RDataColumn buildStringOrFactorColumn(IDataTable aTable,
			IDataTableColumnMeta colMeta, int rowCount, boolean forceFactor) {

		@Nullable
		String[] values = collectStrings(aTable, colMeta.getIndex(), rowCount);

		if (forceFactor || shouldEncodeAsFactor(values, rowCount)) {
			List<@Nullable String> levels = collectFactorLevels(values);
			// When every value is null there are no levels, so even a forced factor falls back to
			// a STRING column.
			if (!levels.isEmpty()) {
				return buildFactorColumn(colMeta, values, levels, rowCount);
			}
		}

		RDataColumn rCol = new RDataColumn(colMeta.getName(), RDataType.STRING, rowCount);
		applyLabel(rCol, colMeta);
		rCol.setStringValues(values);
		return rCol;
	}

	/**
	 * Extract the string value of every row; nulls and missing values stay null.
	 */
	private static @Nullable String[] collectStrings(IDataTable aTable, int colIdx, int rowCount) {
		@Nullable
		String[] values = new String[rowCount];
		for (int r = 0; r < rowCount; r++) {
			values[r] = extractString(aTable.getRow(r).getValue(colIdx));
		}
		return values;
	}

	/**
	 * A character column is encoded as an INT32 factor when it has at least two
	 * rows and fewer than half of its rows hold distinct non-null values.
	 */
	private static boolean shouldEncodeAsFactor(@Nullable String[] values, int rowCount) {
		// Columns with zero or one row are never factors.
		if (rowCount < 2) {
			return false;
		}
		var unique = new HashSet<String>();
		for (String v : values) {
			if (v != null) {
				unique.add(v);
			}
		}
		int uniqueCount = unique.size();
		// Null rows count toward rowCount but not toward the distinct values. For example, 10 rows
		// with 4 distinct values gives 8 < 10, so it becomes a factor; 5 distinct values gives 10,
		// which is not < 10, so it stays a string.
		return uniqueCount != 0 && uniqueCount * 2 < rowCount;
	}

	/**
	 * Factor levels: the sorted, deduplicated non-missing values -- sorted so
	 * level order is deterministic and independent of source row order.
	 */
	private static List<@Nullable String> collectFactorLevels(@Nullable String[] values) {
		// TreeSet uses String natural order, which is case-sensitive by UTF-16 code unit, so "B"
		// sorts before "a".
		var distinct = new TreeSet<String>();
		for (String v : values) {
			if (v != null) {
				distinct.add(v);
			}
		}
		return new ArrayList<>(distinct);
	}

	private RDataColumn buildFactorColumn(IDataTableColumnMeta colMeta,
			@Nullable String[] values, List<@Nullable String> levels, int rowCount) {
		// Map level value -> 1-based code for fast lookup per row.
		var indexByLevel = HashMap.<String, Integer>newHashMap(levels.size());
		for (int i = 0; i < levels.size(); i++) {
			@Nullable
			String level = levels.get(i);
			if (level != null) {
				// Codes are 1-based, so the first level gets code 1 and no valid code ever
				// collides with NA.
				indexByLevel.put(level, i + 1);
			}
		}

		int[] codes = new int[rowCount];
		for (int r = 0; r < rowCount; r++) {
			@Nullable
			String v = values[r];
			// null (or, defensively, an undeclared value) maps to NA_INTEGER codes
			@Nullable
			Integer code = v == null ? null : indexByLevel.get(v);
			// Integer.MIN_VALUE is R's integer NA.
			codes[r] = code == null ? Integer.MIN_VALUE : code;
		}

		RDataColumn rCol = new RDataColumn(colMeta.getName(), RDataType.INT32, rowCount);
		applyLabel(rCol, colMeta);
		rCol.setIntValues(codes);
		rCol.setFactorLevels(levels);
		return rCol;
	}

	private static void applyLabel(RDataColumn rCol, IDataTableColumnMeta colMeta) {
		String label = colMeta.getLabel();
		if (label != null && !label.isEmpty()) {
			rCol.setLabel(label);
		}
	}

	private void populateStringColumn(IDataTable aTable, int colIdx, RDataColumn rCol, int rowCount) {
		rCol.setStringValues(collectStrings(aTable, colIdx, rowCount));
	}

	/**
	 * Offset is {@code 0} for Unix-epoch-based temporal formats; negative-offset
	 * shift for SAS date/time formats. Applied per non-missing row so {@code NaN}
	 * ({@link RDataWriter#NA_REAL}) is preserved.
	 */
	private void populateRealColumn(IDataTable aTable, int colIdx, RDataColumn rCol, int rowCount, double epochOffset) {
		double[] values = new double[rowCount];
		for (int r = 0; r < rowCount; r++) {
			Object raw = aTable.getRow(r).getValue(colIdx);
			double v = extractDouble(raw);
			// Missing values (NA_REAL or any NaN) keep their NA marker instead of being shifted,
			// and a zero offset skips the addition entirely.
			if (Double.compare(epochOffset, 0.0) != 0 && Double.compare(v, RDataWriter.NA_REAL) != 0
					&& !Double.isNaN(v)) {
				v += epochOffset;
			}
			values[r] = v;
		}
		rCol.setRealValues(values);
	}

	private void populateIntColumn(IDataTable aTable, int colIdx, RDataColumn rCol, int rowCount) {
		int[] values = new int[rowCount];
		int overflowCount = 0;
		// Only the first out-of-range value is kept, as the sample for the warning.
		long firstOverflowValue = 0L;
		for (int r = 0; r < rowCount; r++) {
			Object raw = aTable.getRow(r).getValue(colIdx);
			ExtractedInt res = extractIntWithOverflow(raw);
			values[r] = res.value;
			if (res.overflowed) {
				if (overflowCount == 0) {
					firstOverflowValue = res.overflowingValue;
				}
				overflowCount++;
			}
		}
		if (overflowCount > 0) {
			String colName = aTable.getMetaData().getColumn(colIdx).getName();
			LOGGER.log(System.Logger.Level.WARNING,
					("RData column '%s' (index %d): %d value(s) out of int32 range silently "
					+ "converted to NA (first overflow: %d). Source data wider than R's 32-bit "
					+ "integer type is lost on .rds export.")
					.formatted(colName, colIdx, overflowCount, firstOverflowValue));
		}
		rCol.setIntValues(values);
	}

	private record ExtractedInt(int value, boolean overflowed, long overflowingValue) {}

	private static ExtractedInt extractIntWithOverflow(@Nullable Object raw) {
		Object unwrapped = raw;
		if (unwrapped instanceof IDataValue dv) {
			if (dv.isMissingOrInvalid()) {
				// Missing or invalid values become NA and are not counted as overflow.
				return new ExtractedInt(Integer.MIN_VALUE, false, 0L);
			}
			unwrapped = dv.getValue();
		}
		if (unwrapped instanceof Number n) {
			// longValue truncates fractions toward zero, so a 3.9 stored in a LONG column is
			// written as 3.
			long val = n.longValue();
			// R int range is [-Integer.MAX_VALUE, Integer.MAX_VALUE]; Integer.MIN_VALUE is NA.
			if (val > Integer.MAX_VALUE || val < -Integer.MAX_VALUE) {
				return new ExtractedInt(Integer.MIN_VALUE, true, val);
			}
			return new ExtractedInt((int) val, false, 0L);
		}
		// Non-numeric values become NA without being counted as overflow.
		return new ExtractedInt(Integer.MIN_VALUE, false, 0L);
	}

	private void populateLogicalColumn(IDataTable aTable, int colIdx, RDataColumn rCol, int rowCount) {
		int[] values = new int[rowCount];
		for (int r = 0; r < rowCount; r++) {
			Object raw = aTable.getRow(r).getValue(colIdx);
			values[r] = extractLogical(raw);
		}
		rCol.setLogicalValues(values);
	}

	private void populateComplexColumn(IDataTable aTable, int colIdx, RDataColumn rCol, int rowCount) {
		double[] real = new double[rowCount];
		double[] imag = new double[rowCount];
		int unrecognizedCount = 0;
		for (int r = 0; r < rowCount; r++) {
			Object raw = aTable.getRow(r).getValue(colIdx);
			if (!extractComplex(raw, real, imag, r)) {
				unrecognizedCount++;
			}
		}
		if (unrecognizedCount > 0) {
			String colName = aTable.getMetaData().getColumn(colIdx).getName();
			LOGGER.log(System.Logger.Level.WARNING,
					("RData column '%s' (index %d): %d value(s) could not be read as a "
					+ "complex number and were written as NA. A COMPLEX-typed column whose "
					+ "underlying values are not ComplexValue instances (for example after a "
					+ "lossy round trip through a format with no complex logical type) silently "
					+ "loses data on .rds export.")
					.formatted(colName, colIdx, unrecognizedCount));
		}
		rCol.setComplexValues(real, imag);
	}

	/**
	 * Whether {@code aFormat} sensibly displays a column of {@code aType}. For a
	 * non-{@code STRING} column the format must fit numeric storage. A
	 * {@code STRING} column accepts character formats and any format that is
	 * neither numeric-only nor a Unix-epoch date/time format. Legibility only: a
	 * non-fitting format never changes the values written.
	 */
	private static boolean fitsColumn(String aFormat, DataValueType aType) {
		if (aType != DataValueType.STRING) {
			// For non-STRING columns, fitting is decided entirely by FormatSpec.fitsStorage.
			return FormatSpec.fitsStorage(aFormat, false);
		}
		return FormatSpec.isCharacterFormat(aFormat)
				|| (!SASFormatFactory.getDefault().isNumericOnlyFormat(aFormat)
				&& !DisplayFormatCategory.classify(aFormat).isUnixEpoch());
	}

	/**
	 * Map the IDataTable column type and display format to an R type.
	 */
	private static RDataType mapType(DataValueType dvType, @Nullable String displayFormat, String nativeType) {
		// Check specific display formats first (more accurate than native_type)
		if (displayFormat != null) {
			// R's own formats are checked before any SAS classification.
			if (displayFormat.equals("Rdate")) {
				return RDataType.DATE;
			}
			if (displayFormat.startsWith("Rtimestamp")) {
				return RDataType.TIMESTAMP;
			}
			// SAS time formats are exported as plain REAL so R sees the
			// underlying number.
			if (isSasTimeFormat(displayFormat)) {
				return RDataType.REAL;
			}
			if (isSasDateTimeFormat(displayFormat)) {
				return RDataType.TIMESTAMP;
			}
			if (isSasDateFormat(displayFormat)) {
				return RDataType.DATE;
			}
		}

		// Fall back to native_type hints
		if (nativeType != null) {
			switch (nativeType) {
			case "DATE" -> {
				return RDataType.DATE;
			}
			case "TIMESTAMP" -> {
				return RDataType.TIMESTAMP;
			}
			case "INT32" -> {
				return RDataType.INT32;
			}
			case "LOGICAL" -> {
				return RDataType.LOGICAL;
			}
			case "COMPLEX" -> {
				return RDataType.COMPLEX;
			}
			default -> {
			}
			}
		}

		// Fall back to value type
		return switch (dvType) {
		case STRING -> RDataType.STRING;
		case LONG -> RDataType.INT32;
		case DOUBLE -> RDataType.REAL;
		case BOOLEAN -> RDataType.LOGICAL;
		case COMPLEX -> RDataType.COMPLEX;
		// Any other value type is written as a character vector.
		default -> RDataType.STRING;
		};
	}

	/** Extract a string representation from a value. Returns null for NULL data. */
	private static @Nullable String extractString(@Nullable Object raw) {
		if (raw == null || raw instanceof MissingValue) {
			return null;
		}
		if (raw instanceof IDataValue dv) {
			if (dv.isMissingOrInvalid()) {
				return null;
			}
			Object val = dv.getValue();
			return val != null ? val.toString() : null;
		}
		return raw.toString();
	}

	/** Extract a double value from a column value. Returns NA_REAL for missing. */
	private static double extractDouble(@Nullable Object raw) {
		if (raw == null || raw instanceof MissingValue) {
			return RDataWriter.NA_REAL;
		}
		if (raw instanceof IDataValue dv) {
			if (dv.isMissingOrInvalid()) {
				return RDataWriter.NA_REAL;
			}
			raw = dv.getValue();
		}
		if (raw instanceof Number n) {
			return n.doubleValue();
		}
		return RDataWriter.NA_REAL;
	}

	/** Extract a logical value. Returns NA_INTEGER for missing, 0=FALSE, 1=TRUE. */
	private static int extractLogical(@Nullable Object raw) {
		if (raw == null || raw instanceof MissingValue) {
			return Integer.MIN_VALUE;
		}
		if (raw instanceof IDataValue dv) {
			if (dv.isMissingOrInvalid()) {
				return Integer.MIN_VALUE;
			}
			raw = dv.getValue();
		}
		if (raw instanceof Boolean b) {
			// TRUE maps to 1 and FALSE to 0.
			return Boolean.TRUE.equals(b) ? 1 : 0;
		}
		if (raw instanceof Number n) {
			int val = n.intValue();
			// An int of Integer.MIN_VALUE stays NA; any other non-zero number means TRUE.
			if (val == Integer.MIN_VALUE) {
				return Integer.MIN_VALUE;
			}
			return val != 0 ? 1 : 0;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Extract a complex value into the real/imag arrays at the given index.
	 * Returns {@code true} if the value was recognized (a {@link ComplexValue},
	 * {@link DataValueComplex}, a missing-IDataValue, or absent / {@link MissingValue})
	 * and was written to the arrays as either real components or NA. Returns
	 * {@code false} only when the underlying value was an unrecognized object type
	 * that got silently written as NA &mdash; the caller uses this to surface a
	 * count for diagnostics.
	 */
	private static boolean extractComplex(@Nullable Object raw, double[] real, double[] imag, int idx) {
		if (raw == null || raw instanceof MissingValue) {
			real[idx] = RDataWriter.NA_REAL;
			imag[idx] = RDataWriter.NA_REAL;
			return true;
		}
		// The concrete complex types are checked before the generic missing test.
		if (raw instanceof ComplexValue cv) {
			real[idx] = cv.real();
			imag[idx] = cv.imaginary();
			return true;
		}
		if (raw instanceof DataValueComplex dvc) {
			var cv = dvc.getValue();
			real[idx] = cv.real();
			imag[idx] = cv.imaginary();
			return true;
		}
		// A missing or invalid value counts as recognized, so it is not included in the warning
		// count.
		if (raw instanceof IDataValue dv && dv.isMissingOrInvalid()) {
			real[idx] = RDataWriter.NA_REAL;
			imag[idx] = RDataWriter.NA_REAL;
			return true;
		}
		// Any other object becomes NA in both parts and is reported as unrecognized.
		real[idx] = RDataWriter.NA_REAL;
		imag[idx] = RDataWriter.NA_REAL;
		return false;
	}

	/**
	 * The whole string must match; whitespace before the bracket is allowed, so "Rtimestamp [UTC]"
	 * yields "UTC".
	 */
	private static final Pattern RTIMESTAMP_TZ_PATTERN = Pattern.compile("Rtimestamp\\s*\\[(.+)\\]");

	/**
	 * Extract the timezone id from an {@code Rtimestamp[tz]} display format
	 * descriptor, or {@code null} if the format doesn't carry one.
	 */
	private static @Nullable String extractTimezone(String displayFormat) {
		// Guards against null even though the parameter is declared non-null.
		if (displayFormat == null)
			return null;
		var m = RTIMESTAMP_TZ_PATTERN.matcher(displayFormat);
		if (m.matches()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * True if the format is classified as a SAS datetime format by
	 * {@link DisplayFormatCategory#classify}.
	 */
	static boolean isSasDateTimeFormat(@Nullable String displayFormat) {
		return DisplayFormatCategory.classify(displayFormat) == DisplayFormatCategory.DATETIME_SAS;
	}

	/** True if the format is classified as a SAS date-only format. */
	static boolean isSasDateFormat(@Nullable String displayFormat) {
		return DisplayFormatCategory.classify(displayFormat) == DisplayFormatCategory.DATE_SAS;
	}

	/** True if the format is classified as a SAS time-only format. */
	static boolean isSasTimeFormat(@Nullable String displayFormat) {
		return DisplayFormatCategory.classify(displayFormat) == DisplayFormatCategory.TIME_SAS;
	}

}
