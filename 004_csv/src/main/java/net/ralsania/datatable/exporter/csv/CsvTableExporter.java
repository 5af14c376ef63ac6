package net.ralsania.datatable.exporter.csv;

import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The CSV implementation of an {@link IDataTableExporter}.
 *
 */
public class CsvTableExporter extends AbstractDataTableExporter {

    private static final System.Logger LOGGER = System.getLogger(CsvTableExporter.class.getName());

    /**
     * The Property for the characters or character sequence used to delimit the values within a record.
     */
    public static final Property DELIMITER = Property.forString("Value Delimiter",
            "The value to be used to separate values within a record.", ";");

    /**
     * The Property for the character sequence used to delimit the records
     */
    public static final Property LINE_SEPARATOR = Property.forString("Record Delimiter",
            "The value to be used to separate records.", "\n");

    /**
     * The Property for the character used to escape quote values
     */
    public static final Property QUOTE = Property.forString("Quote",
            "Defines the character used for escaping values where the field delimiter is part of the value.", "\"");

    /**
     * The Property for the character used to escape quote values in a quote
     */
    public static final Property QUOTE_ESCAPE = Property.forString("Quote Escape",
            "Defines the character used for escaping quotes inside an already quoted value.", "\"");

    /**
     * The Property for the charset.
     */
    public static final Property CHARSET = Property.forOneOfOrCustom("Charset",
            "Character set used to encode the CSV file. The list is a set of common suggestions; any JVM-supported charset name may be entered.",
            StandardCharsets.UTF_8.name(),
            new String[] {
            StandardCharsets.UTF_8.name(),
            "US-ASCII",
            "ISO-8859-1",
            "windows-1252",
            // Central Europe (Windows): Polish, Czech, Slovak, Hungarian, Croatian, Romanian, Albanian.
            "windows-1250",
            // Cyrillic (Windows): Russian, Ukrainian, Belarusian, Bulgarian, Serbian (Cyrillic script).
            "windows-1251",
            // East Asian (CJK) legacy set mainly used for Japanese on Windows/Linux systems.
            "Shift_JIS",
            // China (PRC) simplified Chinese multi-byte set (EUC-CN/euc-cn alias).
            "GB2312",
            // Taiwan/Hong Kong traditional Chinese multi-byte set.
            "Big5",
            // East Asian (Japanese) EUC variant.
            "EUC-JP",
            // Korean EUC variant.
            "EUC-KR"});

    private static final List<Property> PROPERTIES = List.of(
            DELIMITER, LINE_SEPARATOR, QUOTE, QUOTE_ESCAPE, CHARSET);

    /**
     * Number of rows between progress events.
     */
    @Getter @Setter
    private int eventBlockSize = 7845;

    /**
     * Instantiates a new instance.
     */
    public CsvTableExporter() {
        super(PROPERTIES);
    }

    /**
     * Derives a univocity {@link CsvWriterSettings} from the given property map.
     *
     * @param aProperties the active export properties
     * @return fully configured writer settings
     */
    protected CsvWriterSettings createSettings(Map<Property, String> aProperties) {
        var settings = new CsvWriterSettings();
        var fmt = settings.getFormat();
        // An empty or null value falls back to the property default. This matters most for QUOTE
        // and QUOTE_ESCAPE, where charAt(0) would throw on an empty string. Only the first
        // character of those two is used, so a value of "''" yields a single quote.
        fmt.setDelimiter(nonEmptyOrDefault(DELIMITER, getStringValue(DELIMITER, aProperties.get(DELIMITER))));
        fmt.setLineSeparator(nonEmptyOrDefault(LINE_SEPARATOR, getStringValue(LINE_SEPARATOR, aProperties.get(LINE_SEPARATOR))));
        fmt.setQuote(nonEmptyOrDefault(QUOTE, getStringValue(QUOTE, aProperties.get(QUOTE))).charAt(0));
        fmt.setQuoteEscape(nonEmptyOrDefault(QUOTE_ESCAPE, getStringValue(QUOTE_ESCAPE, aProperties.get(QUOTE_ESCAPE))).charAt(0));
        // Leading and trailing blanks are written as they are, not trimmed.
        settings.setIgnoreLeadingWhitespaces(false);
        settings.setIgnoreTrailingWhitespaces(false);
        // Any value that contains a space, a tab or the quote character gets quoted, so the blanks
        // around it survive when the file is read back.
        settings.setQuotationTriggers(' ', '\t', fmt.getQuote());
        return settings;
    }

    /**
     * Returns {@code aValue} when it is non-null and non-empty; otherwise logs a warning naming the
     * offending property and falls back to the property's own default.
     */
    private String nonEmptyOrDefault(Property aProperty, String aValue) {
        if (aValue == null || aValue.isEmpty()) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Property '%s' resolved to empty string; falling back to default '%s'".formatted(
                            aProperty.name(), aProperty.defaultValue()));
            return aProperty.defaultValue();
        }
        return aValue;
    }

    /**
     * Resolves the {@link Charset} to use from the configured {@link #CHARSET} property.
     *
     * <p>The default charset is {@link StandardCharsets#UTF_8}, which is also the default CHARSET for the
     * {@link Property} definition.
     *
     * @param aProperties the active export properties
     * @return the resolved {@link Charset}
     * @throws IOException if the configured charset is unknown
     */
    protected Charset retrieveCharset(Map<Property, String> aProperties) throws IOException {
        String charsetName = getStringValue(CHARSET, aProperties.get(CHARSET));

        try {
            // An unknown name, an illegal name or a null name all surface here as
            // IllegalArgumentException. They are rethrown as the IOException this method declares.
            return Charset.forName(charsetName);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Unknown charset: " + charsetName, ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("java:S112")
    public void export(
            IDataTable aTable,
            FileInfo aInfo,
            Map<Property, String> aProperties,
            Path aPath,
            int... aColumns) throws IOException {
        var cols = aColumns;
        // A null or empty column array exports every column, indexed from the table metadata.
        if (CDT.isEmptyOrNull(cols)) cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
        var props = aProperties != null ? aProperties : Collections.<Property, String>emptyMap();
        // Settings and charset are resolved before the start event and before the file is opened.
        // Bad configuration therefore fails without truncating an existing file at aPath.
        var settings = createSettings(props);
        var charset = retrieveCharset(props);
        fireStartEventAndFailOnAbort(aTable);
        try (OutputStream os = Files.newOutputStream(aPath);
                Writer writer = new BufferedWriter(new OutputStreamWriter(os, charset))) {
            var rows = new RowFormatter(settings);
            // Names and types are taken from the same cols array as getValues(cols), so position i
            // refers to the same column in all three.
            var names = aTable.getMetaData().getColumns(cols).map(DataTableColumnMeta::getName).toArray(String[]::new);
            var colTypes = aTable.getMetaData().getColumns(cols).map(DataTableColumnMeta::getType).toArray(DataValueType[]::new);
            writer.write(rows.header(names));
            fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);
            long idx = 0;
            // The row count is read again on every pass.
            while(idx < aTable.getRowCount()) {
                var values = aTable.getRow(idx).getValues(cols).toArray();
                writer.write(rows.row(values, colTypes));
                // Progress is reported at rows 7845, 15690 and so on with the default size, and
                // never at row 0. eventBlockSize must be positive for the modulo.
                if (idx > 0 && idx % eventBlockSize == 0) {
                    fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
                }
                idx++;
            }
            // The buffered text is pushed to the stream before listeners are told the export is
            // done.
            writer.flush();
            fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
        } catch (IOException | RuntimeException ex) {
            // Whatever the failure listener throws is attached as suppressed, so the original
            // exception is the one that propagates. The partly written file is not removed here.
            try {
                fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
            } catch (RuntimeException evtEx) {
                ex.addSuppressed(evtEx);
            }
            throw ex;
        }
    }

    /**
     * Writes one record (or header) to a reused buffer, quoting string values.
     * <p>
     * All other types are written non-quoted.
     * <p>
     * The instance is mutated and not thread safe.
     *
     */
    static final class RowFormatter {
        private final CsvWriter plain;
        private final CsvWriter quoted;
        private final String delimiter;
        private final String lineSeparator;
        private final StringBuilder line = new StringBuilder(256);

        /**
         * The settings are cloned so that quote-all applies only to the quoted writer. Both
         * writers share the same delimiter, quote and trigger characters.
         */
        RowFormatter(CsvWriterSettings aSettings) {
            plain = new CsvWriter(aSettings);
            var quotedSettings = aSettings.clone();
            quotedSettings.setQuoteAllFields(true);
            quoted = new CsvWriter(quotedSettings);
            delimiter = aSettings.getFormat().getDelimiterString();
            lineSeparator = aSettings.getFormat().getLineSeparatorString();
        }

        String header(String[] aNames) {
            // Header names always use the plain writer, so they are quoted only when a trigger
            // character appears in them. The line separator is appended here because the writer's
            // row string does not end with one.
            return text(plain.writeRowToString((Object[]) aNames)) + lineSeparator;
        }

        /**
         * Each cell is formatted as a one-field row, so quoting is decided per cell. aValues and
         * aTypes must have the same length and order.
         */
        String row(Object[] aValues, DataValueType[] aTypes) {
            // The buffer is cleared and reused, but toString returns a new String, so earlier
            // results stay valid.
            line.setLength(0);
            for (int i = 0; i < aValues.length; i++) {
                if (i > 0) line.append(delimiter);
                var v = aValues[i];
                // Missing values bypass both writers and are never quoted.
                if (v instanceof MissingValue mv) {
                    line.append(missing(mv));
                } else {
                    // STRING columns and text values are always quoted, which keeps the string
                    // "123" distinct from the number 123.
                    var w = aTypes[i] == DataValueType.STRING || v instanceof CharSequence ? quoted
                            : plain;
                    line.append(text(w.writeRowToString(new Object[] {v})));
                }
            }
            return line.append(lineSeparator).toString();
        }

        /**
         * Renders a missing value as its display form when that is a sentinel ({@code .}, {@code ._}
         * or {@code .A} to {@code .Z}); otherwise as {@code .}.
         */
        static String missing(MissingValue aMissing) {
            // Examples: ".B" and "._" are kept as they are. ".AB", ".a", "x" and an empty display
            // all become ".".
            var display = aMissing.toString();
            boolean sentinel = display.length() == 1
                    ? ".".equals(display)
                    : display.length() == 2 && display.charAt(0) == '.'
                            && (display.charAt(1) == '_' || (display.charAt(1) >= 'A' && display.charAt(1) <= 'Z'));
            return sentinel ? display : ".";
        }


        /**
         * A null result from writeRowToString is written as an empty field.
         */
        private static String text(@Nullable String aFormatted) {
            return aFormatted == null ? "" : aFormatted;
        }
    }
}
