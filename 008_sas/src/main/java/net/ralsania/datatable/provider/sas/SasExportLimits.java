package net.ralsania.datatable.provider.sas;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.formats.FormatSpec;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * The limits of the SAS file formats the exporters write (names, labels, formats and character widths, counted in
 * bytes of the export charset) and the checks against them. Limit violations are collected as {@link Violation}s
 * that warn or, in strict mode, fail the export; empty, invalid, unencodable and colliding names always fail.
 */
public final class SasExportLimits {

	/**
	 * The limits of one format, in bytes.
	 *
	 * @param format the name of the format in messages
	 */
	public record Limits(String format, int datasetNameLen, int datasetLabelLen, int variableNameLen,
			int variableLabelLen, int formatNameLen, int maxCharWidth) {
	}

	/** One exceeded limit, described by its message. */
	public record Violation(String message) {
		@Override
		public String toString() {
			return message;
		}
	}

	/** SAS transport (XPORT) version 5. */
	public static final Limits XPT = new Limits("XPT v5", 8, 40, 8, 40, 8, 200); //$NON-NLS-1$
	/** SAS7BDAT (SAS 9). */
	public static final Limits BDAT = new Limits("SAS7BDAT", 32, 256, 32, 256, 32, 32767); //$NON-NLS-1$

	private SasExportLimits() {
	}

	/** The violations of the dataset name and label and of the column names, labels and format names. */
	public static List<Violation> check(IDataTableColumnMeta[] aColumns, @Nullable String aTableName,
			@Nullable String aTableLabel, Limits aLimits, Charset aCharset) {
		List<Violation> res = new ArrayList<>();
		limit(res, "dataset name", aTableName, aLimits.datasetNameLen(), aLimits, aCharset); //$NON-NLS-1$
		limit(res, "dataset label", aTableLabel, aLimits.datasetLabelLen(), aLimits, aCharset); //$NON-NLS-1$
		for (IDataTableColumnMeta col : aColumns) {
			limit(res, "name of column " + col.getName(), col.getName(), aLimits.variableNameLen(), aLimits, aCharset); //$NON-NLS-1$
			limit(res, "label of column " + col.getName(), col.getLabel(), aLimits.variableLabelLen(), aLimits, aCharset); //$NON-NLS-1$
			FormatSpec spec = FormatSpec.getFormatSpec(writableFormat(col));
			limit(res, "format name of column " + col.getName(), spec == null ? null : spec.getName(), //$NON-NLS-1$
					aLimits.formatNameLen(), aLimits, aCharset);
		}
		return res;
	}

	private static void limit(List<Violation> aViolations, String aWhat, @Nullable String aText, int aMax,
			Limits aLimits, Charset aCharset) {
		int len = aText == null ? 0 : aText.getBytes(aCharset).length;
		if (len > aMax) {
			aViolations.add(new Violation("%s '%s' has %d bytes, %s allows %d".formatted(aWhat, aText, len, //$NON-NLS-1$
					aLimits.format(), aMax)));
		}
	}

	/** Adds a violation when the file name has upper-case letters, which SAS on Unix does not find. */
	public static void checkFileNameCase(Path aPath, List<Violation> aViolations) {
		Path fn = aPath.getFileName();
		String name = fn == null ? "" : fn.toString(); //$NON-NLS-1$
		if (!name.equals(name.toLowerCase(Locale.ROOT))) {
			aViolations.add(new Violation("file name '%s' is not lower case; SAS on Unix only finds lower-case data set files" //$NON-NLS-1$
					.formatted(name)));
		}
	}

	/** @throws IOException when the dataset name or label has a non-ASCII character, which the headers can't hold */
	public static void failOnNonAsciiDatasetMetadata(@Nullable String aTableName, @Nullable String aTableLabel,
			Limits aLimits, String aTarget) throws IOException {
		for (String text : new String[] { aTableName, aTableLabel }) {
			if (text != null && !text.chars().allMatch(ch -> ch < 0x80)) {
				throw new IOException("Cannot export %s: the %s dataset name and label must be ASCII, not '%s'" //$NON-NLS-1$
						.formatted(aTarget, aLimits.format(), text));
			}
		}
	}

	/** @throws IOException when a column has no name */
	public static void failOnEmptyNames(IDataTableColumnMeta[] aColumns, String aTarget) throws IOException {
		for (IDataTableColumnMeta col : aColumns) {
			if (col.getName() == null || col.getName().isBlank()) {
				throw new IOException("Cannot export %s: column %d has no name".formatted(aTarget, col.getIndex() + 1)); //$NON-NLS-1$
			}
		}
	}

	/** @throws IOException when a column name holds a control character */
	public static void failOnInvalidNames(IDataTableColumnMeta[] aColumns, String aTarget) throws IOException {
		for (IDataTableColumnMeta col : aColumns) {
			if (col.getName().chars().anyMatch(Character::isISOControl)) {
				throw new IOException("Cannot export %s: column name '%s' holds a control character" //$NON-NLS-1$
						.formatted(aTarget, col.getName()));
			}
		}
	}

	/** @throws IOException when a name or label can't be written in the charset */
	public static void failOnUnencodableMetadata(IDataTableColumnMeta[] aColumns, @Nullable String aTableName,
			@Nullable String aTableLabel, Charset aCharset, String aTarget) throws IOException {
		CharsetEncoder encoder = reportingEncoder(aCharset);
		List<@Nullable String> texts = new ArrayList<>(Arrays.asList(aTableName, aTableLabel));
		for (IDataTableColumnMeta col : aColumns) {
			texts.add(col.getName());
			texts.add(col.getLabel());
		}
		for (String text : texts) {
			if (text != null && !encoder.canEncode(text)) {
				throw new IOException("Cannot export %s: '%s' can not be written in %s".formatted(aTarget, text, //$NON-NLS-1$
						aCharset.name()));
			}
		}
	}

	/** @throws IOException when two columns get the same stored name (SAS names ignore case) */
	public static void failOnNameCollisions(IDataTableColumnMeta[] aColumns, Limits aLimits, String aTarget,
			Charset aCharset) throws IOException {
		Map<String, List<String>> byName = new HashMap<>();
		for (IDataTableColumnMeta col : aColumns) {
			byName.computeIfAbsent(storedName(col.getName(), aLimits, aCharset).toUpperCase(Locale.ROOT),
					k -> new ArrayList<>()).add(col.getName());
		}
		String clashes = byName.values().stream().filter(l -> l.size() > 1).map(List::toString)
				.collect(Collectors.joining(", ")); //$NON-NLS-1$
		if (!clashes.isEmpty()) {
			throw new IOException("Cannot export %s: these columns get the same %s name: %s".formatted(aTarget, //$NON-NLS-1$
					aLimits.format(), clashes));
		}
	}

	/** The name as the file stores it: trimmed and cut, at a character boundary, to the name limit in bytes. */
	public static String storedName(String aName, Limits aLimits, Charset aCharset) {
		String name = aName.trim();
		while (name.getBytes(aCharset).length > aLimits.variableNameLen()) {
			name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
		}
		return name;
	}

	public static Violation widthViolation(String aColumnName, int aWidth, Limits aLimits) {
		return new Violation("column %s needs %d bytes, %s allows %d".formatted(aColumnName, aWidth, //$NON-NLS-1$
				aLimits.format(), aLimits.maxCharWidth()));
	}

	/** Violations of columns whose format does not fit the column: a character format on a number or the reverse. */
	public static List<Violation> formatTypeViolations(IDataTableColumnMeta[] aColumns) {
		List<Violation> res = new ArrayList<>();
		for (IDataTableColumnMeta col : aColumns) {
			String format = writableFormat(col);
			boolean character = col.getType() == DataValueType.STRING;
			if (!FormatSpec.fitsStorage(format, character)) {
				res.add(new Violation("column %s is %s but has the format %s".formatted(col.getName(), //$NON-NLS-1$
						character ? "character" : "numeric", format))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return res;
	}

	/** @throws IOException listing every violation, when there is any */
	public static void failOnViolations(List<Violation> aViolations, String aTarget) throws IOException {
		if (!aViolations.isEmpty()) {
			throw new IOException("Cannot export %s within the format's limits: %s".formatted(aTarget, //$NON-NLS-1$
					aViolations.stream().map(Violation::message).collect(Collectors.joining("; ")))); //$NON-NLS-1$
		}
	}

	public static void warnOnViolations(System.Logger aLogger, List<Violation> aViolations, String aTarget) {
		for (Violation v : aViolations) {
			aLogger.log(System.Logger.Level.WARNING, "Export of {0}: {1}", aTarget, v.message()); //$NON-NLS-1$
		}
	}

	/**
	 * The display format as SAS stores it; a Unix-epoch (R) date or datetime format, whose values the exporters
	 * shift to the SAS epoch, becomes the ISO 8601 SAS format on a numeric column and is dropped on a text column.
	 */
	public static @Nullable String writableFormat(IDataTableColumnMeta aColumn) {
		String format = aColumn.getDisplayFormat();
		if (format == null || format.isBlank()) {
			return null;
		}
		DisplayFormatCategory kind = DisplayFormatCategory.classify(format);
		if (kind.isUnixEpoch()) {
			return aColumn.getType() == DataValueType.STRING ? null
					: kind == DisplayFormatCategory.DATE_UNIX ? "E8601DA." : "E8601DT."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return format.strip();
	}

	/**
	 * An encoder of the charset that reports, instead of replacing, what it can't encode.
	 *
	 * @throws IOException when the charset can't encode at all
	 */
	public static CharsetEncoder reportingEncoder(Charset aCharset) throws IOException {
		if (!aCharset.canEncode()) {
			throw new IOException("The charset " + aCharset.name() + " can not encode"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return aCharset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
	}

	/** The failure of a value the charset can't encode; the caller sets its cause. */
	public static IOException unencodableValue(String aTarget, String aColumnName, long aRow, Charset aCharset) {
		return new IOException("Cannot export %s: the value of column %s in row %d can not be written in %s" //$NON-NLS-1$
				.formatted(aTarget, aColumnName, aRow + 1, aCharset.name()));
	}
}
