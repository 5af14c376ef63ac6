package net.ralsania.datatable.provider.csv;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.csv.CsvTableExporter;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Reads a CSV file, with a header row, as a data table, the way {@link CsvTableExporter} writes it: quoted values are
 * text, unquoted ones numbers, booleans or missing values ({@code .}, {@code ._}, {@code .A} to {@code .Z}). A column
 * with any quoted value, or with a value that is neither number nor boolean, is STRING; else LONG when all values are
 * integers, DOUBLE when all are numbers, BOOLEAN when all are {@code true}/{@code false}. Without a delimiter property
 * the delimiter is the one of {@code ; , TAB |} found most often in the header line.
 */
public class CsvTableProvider extends AbstractDataTableProvider {

	private static final List<Property> PROPERTIES = List.of(CsvTableExporter.DELIMITER, CsvTableExporter.QUOTE,
			CsvTableExporter.QUOTE_ESCAPE, CsvTableExporter.CHARSET);

	private static final Pattern INTEGRAL = Pattern.compile("[-+]?\\d{1,18}"); //$NON-NLS-1$
	private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"); //$NON-NLS-1$
	private static final Pattern MISSING = Pattern.compile("\\.[A-Z_]?"); //$NON-NLS-1$
	private static final char[] DELIMITERS = {';', ',', '\t', '|'};

	public CsvTableProvider() {
		setName("CsvTableProvider"); //$NON-NLS-1$
		setDescription("Reads a CSV file with a header row as a data table."); //$NON-NLS-1$
	}

	@Override
	public List<FileInfo> getSupportedFileInfos() {
		return CsvProviderSupplier.FIS;
	}

	@Override
	public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
		return PROPERTIES;
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
		return provide(aUri, aFileInfo, Map.of());
	}

	@Override
	public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
			throws IOException {
		return load(() -> {
			Map<Property, String> props = aProperties != null ? aProperties : Map.of();
			String charsetName = value(props, CsvTableExporter.CHARSET);
			Charset charset;
			try {
				charset = Charset.forName(charsetName);
			} catch (IllegalArgumentException ex) {
				throw new IOException("Unknown charset: " + charsetName, ex); //$NON-NLS-1$
			}
			String text;
			try (InputStream in = URIHelper.openStream(aUri)) {
				text = new String(in.readAllBytes(), charset);
			}
			// A byte order mark is not part of the first column name.
			if (text.startsWith("\uFEFF")) { //$NON-NLS-1$
				text = text.substring(1);
			}
			char quote = value(props, CsvTableExporter.QUOTE).charAt(0);
			String delimiter = props.get(CsvTableExporter.DELIMITER);
			CsvParserSettings settings = new CsvParserSettings();
			settings.getFormat().setDelimiter(delimiter == null || delimiter.isEmpty()
					? String.valueOf(detectDelimiter(text, quote)) : delimiter);
			settings.getFormat().setQuote(quote);
			settings.getFormat().setQuoteEscape(value(props, CsvTableExporter.QUOTE_ESCAPE).charAt(0));
			settings.setLineSeparatorDetectionEnabled(true);
			// Quotes are kept so quoted values can be told from unquoted ones (see STRING columns).
			settings.setKeepQuotes(true);
			settings.setIgnoreLeadingWhitespaces(false);
			settings.setIgnoreTrailingWhitespaces(false);
			settings.setNullValue(null);
			settings.setMaxCharsPerColumn(-1);
			settings.setMaxColumns(16384);
			settings.setSkipEmptyLines(true);
			List<String[]> rows = new CsvParser(settings).parseAll(new StringReader(text));
			return toTable(aUri, charset, props.containsKey(CsvTableExporter.CHARSET), quote,
					rows.isEmpty() ? new String[0] : rows.get(0), rows.subList(Math.min(1, rows.size()), rows.size()));
		});
	}

	private IDataTable toTable(URI aUri, Charset aCharset, boolean aDeclared, char aQuote, String[] aHeader,
			List<String[]> aRows) throws IOException {
		int cols = aHeader.length;
		DataValueType[] types = new DataValueType[cols];
		int[] lengths = new int[cols];
		DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
		dtms.setTable(aUri);
		dtms.setFileFormat("CSV", null); //$NON-NLS-1$
		dtms.setDatasetSize(aUri);
		dtms.setEncoding(aCharset.name(), aDeclared ? "DECLARED" : "DEFAULT"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int c = 0; c < cols; c++) {
			boolean quoted = false, allLong = true, allDouble = true, allBool = true, any = false, missing = false;
			for (String[] row : aRows) {
				String v = c < row.length ? row[c] : null;
				if (v == null) {
					continue;
				}
				if (isQuoted(v, aQuote)) {
					quoted = true;
					lengths[c] = Math.max(lengths[c], unquote(v).getBytes(aCharset).length);
				} else if (MISSING.matcher(v).matches()) {
					missing = true;
				} else {
					String s = v.strip();
					any = true;
					allLong &= INTEGRAL.matcher(s).matches();
					allDouble &= DECIMAL.matcher(s).matches();
					allBool &= "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s); //$NON-NLS-1$ //$NON-NLS-2$
					lengths[c] = Math.max(lengths[c], v.getBytes(aCharset).length);
				}
			}
			if (quoted || (any && !allLong && !allDouble && !allBool) || (!any && !missing)) {
				types[c] = DataValueType.STRING;
			} else {
				types[c] = !any || (allDouble && !allLong) ? DataValueType.DOUBLE
						: allLong ? DataValueType.LONG : DataValueType.BOOLEAN;
				lengths[c] = 8;
			}
			String name = aHeader[c] == null ? "" : (isQuoted(aHeader[c], aQuote) ? unquote(aHeader[c]) : aHeader[c]).strip(); //$NON-NLS-1$
			dtms.addColumn(name.isEmpty() ? "V" + (c + 1) : name, types[c]).length(Math.max(1, lengths[c])); //$NON-NLS-1$
		}
		DataTableMeta meta = dtms.getTableMeta().rowCount(aRows.size()).totalRowCount(aRows.size()).build();
		fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, cols);
		CachedDataTableColumn[] columns = createCachedColumns(meta);
		for (int c = 0; c < cols; c++) {
			columns[c].setExpectedSize(aRows.size());
			for (String[] row : aRows) {
				columns[c].addElement(toValue(c < row.length ? row[c] : null, types[c], aQuote));
			}
			columns[c].complete();
		}
		return new ColumnCachedDataTable(meta, columns);
	}

	/** The value of the cell for a column of the type. */
	private static Object toValue(@Nullable String aCell, DataValueType aType, char aQuote) {
		if (aCell == null) {
			return aType == DataValueType.STRING ? "" : MissingValue.MIS; //$NON-NLS-1$
		}
		if (isQuoted(aCell, aQuote)) {
			return CDT.intern(unquote(aCell));
		}
		if (MISSING.matcher(aCell).matches()) {
			return MissingValue.forValue(aCell, MissingValue.MIS);
		}
		return switch (aType) {
			case LONG -> Long.parseLong(aCell.strip());
			case DOUBLE -> Double.parseDouble(aCell.strip());
			case BOOLEAN -> Boolean.parseBoolean(aCell.strip());
			default -> CDT.intern(aCell);
		};
	}

	private static boolean isQuoted(String aCell, char aQuote) {
		return aCell.length() >= 2 && aCell.charAt(0) == aQuote && aCell.charAt(aCell.length() - 1) == aQuote;
	}

	/** The text of a quoted cell; the parser has already resolved escaped quotes inside. */
	private static String unquote(String aCell) {
		return aCell.substring(1, aCell.length() - 1);
	}

	/** The delimiter found most often outside quotes in the first line; {@code ;} when none is found. */
	static char detectDelimiter(String aText, char aQuote) {
		int[] counts = new int[DELIMITERS.length];
		boolean inQuotes = false;
		for (int i = 0; i < aText.length(); i++) {
			char ch = aText.charAt(i);
			if (ch == aQuote) {
				inQuotes = !inQuotes;
			} else if (!inQuotes && (ch == '\n' || ch == '\r')) {
				break;
			} else if (!inQuotes) {
				for (int d = 0; d < DELIMITERS.length; d++) {
					counts[d] += ch == DELIMITERS[d] ? 1 : 0;
				}
			}
		}
		int best = 0;
		for (int d = 1; d < DELIMITERS.length; d++) {
			best = counts[d] > counts[best] ? d : best;
		}
		return DELIMITERS[best];
	}

	private static String value(Map<Property, String> aProperties, Property aProperty) {
		String v = aProperties.get(aProperty);
		return CDT.isBlankOrNull(v) ? aProperty.defaultValue() : v;
	}
}
