package net.ralsania.datatable.exporter.sas.xpt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.sas.EncodedWidth;
import net.ralsania.datatable.exporter.sas.FailedExportRollback;
import net.ralsania.datatable.exporter.sas.UnixEpochConversion;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.provider.sas.SasExportLimits;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.sasutils.VariableType;
import net.ralsania.sasutils.xpt.write.WriterXpt;
import net.ralsania.sasutils.xpt.write.WriterXptVariable;

import org.jspecify.annotations.Nullable;

/**
 * Writes a {@link IDataTable} to a SAS V5 transport file (.xpt extension),
 * either replacing the file or appending the dataset as a new member.
 *
 * <p>Mapping of {@link net.ralsania.datatable.values.DataValueType} to the two
 * XPT basic variable types:</p>
 * <ul>
 *   <li><b>STRING</b> → character variable, width computed as the longest
 *       value encoded in the chosen {@link #CHARSET}.</li>
 *   <li>Every other type → numeric variable of width 8. Date columns may
 *       have their values converted per column by
 *       {@link UnixEpochConversion}.</li>
 * </ul>
 *
 * <p><strong>Missing / invalid handling:</strong> XPT does not carry data
 * quality flags per value. Missing and invalid character cells are written
 * as empty strings; in numeric columns a missing token with a SAS missing
 * code is written as that missing value, anything else as {@code null}.</p>
 *
 * <p>Limit violations (names, labels, formats, widths) are logged as
 * warnings, or fail the export when {@link #STRICT_LIMITS} is set.</p>
 */
public class XptTableExporter extends AbstractDataTableExporter {

    private static final System.Logger LOGGER = System.getLogger(XptTableExporter.class.getName());

    /** Default numeric variable width in bytes (the SAS/XPT standard floating-point length). */
    private static final int DEFAULT_NUMERIC_WIDTH = 8;

    /** The contiguous ASCII block {@code 0x00} up to, not including, {@code 0x80}. */
    private static final String ASCII_RANGE = asciiRange();

    /** Property: dataset name. */
    public static final Property DATASET_NAME = Property.forString(
            "Dataset Name",
            "The dataset name written into the XPT header (max 8 characters).",
            "")
        .withMaxLength(SasExportLimits.XPT.datasetNameLen());
    /** Property: file label. */
    public static final Property FILE_LABEL = Property.forString(
        "File Label",
        "The file label written into the XPT header (max 40 characters).",
        "");
    /** Property: append the dataset as a new member to an existing file. */
    public static final Property APPEND = Property.forBoolean(
        "Append",
        "Append as a new dataset member to an existing XPT file instead of replacing it.",
        false);
    /** Property: charset for values and variable metadata. */
    public static final Property CHARSET = Property.forString(
        "Charset",
        "Charset for character values and variable name/label/format metadata "
            + "(a single charset applies to the whole dataset). Blank: US-ASCII when the dataset is "
            + "appended to an existing file (XPT records no charset); otherwise the source table's "
            + "charset when it is ASCII-compatible (UTF-8, ISO-8859-1, windows-1252, ...), else US-ASCII. "
            + "Text the charset cannot hold fails the export.",
        "");
    /** Property: fail instead of warn when SAS v5 limits are exceeded. */
    public static final Property STRICT_LIMITS = Property.forBoolean(
        "Strict Limits",
        "Fail the export when a name, label, format or value exceeds the XPT v5 limits "
            + "instead of exporting with a warning.",
        false);

    private static final List<Property> PROPERTIES = List.of(DATASET_NAME, FILE_LABEL, APPEND, CHARSET, STRICT_LIMITS);

    @Setter
    @Getter
    private int eventBlockSize = 7845;

    /**
     * Creates the exporter with its property definitions attached.
     */
    public XptTableExporter() {
        super(PROPERTIES);
    }

    @Override
    public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties,
                       Path aPath, int... aColumns)
        throws IOException, IndexOutOfBoundsException {
        int[] cols = aColumns;
        // A null or empty selection exports every column in metadata order.
        if (CDT.isEmptyOrNull(cols)) {
            // No column selection: export all columns.
            cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
        }

        Map<Property, String> p = aProperties != null ? aProperties : Collections.emptyMap();
        // Append is only honoured when the file exists. Otherwise this is a fresh write, and the
        // charset is not forced to US-ASCII.
        boolean appendToExisting = getBooleanValue(APPEND, p.get(APPEND)) && Files.exists(aPath);
        // The charset is resolved before the start event and outside the try. An unusable charset
        // therefore fails without an EXPORT_FAILED event.
        Charset charset = retrieveCharset(p, aTable, appendToExisting);
        boolean strict = getBooleanValue(STRICT_LIMITS, p.get(STRICT_LIMITS));

        fireStartEventAndFailOnAbort(aTable);

        try {
            // Blank properties fall back to the table's own name and label.
            String tableName = getStringValue(DATASET_NAME, p.get(DATASET_NAME));
            if (tableName.isEmpty()) {
                tableName = aTable.getMetaData().getName();
            }
            String tableLabel = getStringValue(FILE_LABEL, p.get(FILE_LABEL));
            if (tableLabel.isEmpty()) {
                tableLabel = aTable.getMetaData().getLabel();
            }

            IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(cols).toArray(
                IDataTableColumnMeta[]::new);

            // This is inside the try, so an empty column selection fires EXPORT_FAILED without
            // opening the file.
            if (columns.length == 0) {
                throw new IOException("Cannot export %s: table has no columns".formatted(aPath.getFileName()));
            }

            // Limit violations are collected; name and encoding problems
            // fail the export in every mode.
            String target = aPath.getFileName() != null ? aPath.getFileName().toString() : aPath.toString();
            // This is a mutable copy, because the file-name, width and format checks below add to
            // it.
            List<SasExportLimits.Violation> violations = new ArrayList<>(SasExportLimits.check(columns, tableName, tableLabel, SasExportLimits.XPT, charset));
            SasExportLimits.checkFileNameCase(aPath, violations);
            SasExportLimits.failOnNonAsciiDatasetMetadata(tableName, tableLabel, SasExportLimits.XPT, target);
            SasExportLimits.failOnEmptyNames(columns, target);
            SasExportLimits.failOnInvalidNames(columns, target);
            SasExportLimits.failOnUnencodableMetadata(columns, tableName, tableLabel, charset, target);
            SasExportLimits.failOnNameCollisions(columns, SasExportLimits.XPT, target, charset);

            // Compute each column's variable type and width (charset-aware).
            VariableType[] varTypes = new VariableType[columns.length];
            int[] widths = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                IDataTableColumnMeta col = columns[i];
                varTypes[i] = mapType(col.getType());
                if (varTypes[i] == VariableType.CHARACTER) {
                    // Width is the longest value in the encoded charset,
                    // so multi-byte text is not under-allocated.
                    int width = EncodedWidth.maxEncodedWidth(col, aTable.getColumn(col.getIndex()), charset, target);
                    // An all-empty or empty column still gets a one-byte character variable.
                    width = Math.max(width, 1);
                    if (width > SasExportLimits.XPT.maxCharWidth()) {
                        violations.add(SasExportLimits.widthViolation(col.getName(), width, SasExportLimits.XPT));
                    }
                    // A width above the XPT limit is only recorded as a violation. In non-strict
                    // mode it is still written, capped at 32767.
                    widths[i] = Math.min(width, 32767);
                } else {
                    widths[i] = DEFAULT_NUMERIC_WIDTH;
                }
            }
            violations.addAll(SasExportLimits.formatTypeViolations(columns));
            if (strict) {
                SasExportLimits.failOnViolations(violations, target);
            } else {
                SasExportLimits.warnOnViolations(LOGGER, violations, target);
            }
            if (appendToExisting) {
                // The new member must not reuse the name of a member
                // already in the file.
                XptMemberNames.failOnMemberCollision(aPath, XptMemberNames.storedName(tableName), target);
            }

            // This is the file length before any new bytes are written, and rollback receives it.
            // It is 0 when replacing, because the fresh stream truncates the file.
            long keepBytes = appendToExisting ? Files.size(aPath) : 0;
            // APPEND is opened without CREATE, which is only reached when the file existed at the
            // start. The default options create or truncate the file.
            try (OutputStream out = appendToExisting
                ? Files.newOutputStream(aPath, StandardOpenOption.APPEND)
                : Files.newOutputStream(aPath)) {
                WriterXpt writer = new WriterXpt();
                writer.setCharset(charset);
                // null marks the columns whose values need no conversion.
                @Nullable UnixEpochConversion[] conversions = new UnixEpochConversion[columns.length];
                // The metadata name may be null or blank. In that case no dataset name is set on
                // the writer.
                if (tableName != null && !tableName.isBlank()) {
                    writer.setDatasetName(tableName.trim());
                }
                if (tableLabel != null && !tableLabel.isEmpty()) {
                    writer.setFileLabel(tableLabel);
                }
                for (int i = 0; i < columns.length; i++) {
                    IDataTableColumnMeta col = columns[i];
                    // This is the same stored form of the name that the collision check used, so
                    // two columns never end up with one stored name.
                    String name = SasExportLimits.storedName(col.getName(), SasExportLimits.XPT, charset);
                    WriterXptVariable variable = writer.addVariable(
                        name,
                        varTypes[i],
                        widths[i]);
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
                if (appendToExisting) {
                    writer.beginAppend(out, rowCount);
                } else {
                    writer.beginWrite(out, rowCount);
                }
                fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0L);

                // One array is reused for every row, and each slot is overwritten before writeRow.
                @Nullable Object[] rowValues = new Object[columns.length];
                for (long idx = 0; idx < rowCount; idx++) {
                    IDataTableRow row = aTable.getRow(idx);
                    for (int c = 0; c < columns.length; c++) {
                        rowValues[c] = extractValue(row.getValue(columns[c].getIndex()), varTypes[c] == VariableType.CHARACTER);
                        // The conversion sees the unwrapped value, or the missing NaN or null,
                        // never the IDataValue wrapper.
                        if (conversions[c] != null) {
                            rowValues[c] = conversions[c].apply(rowValues[c]);
                        }
                    }
                    writer.writeRow(rowValues);

                    // Row 0 is skipped because METADATA_EXPORTED already reported position 0. With
                    // the default of 7845, events fire at 7845, 15690 and so on. eventBlockSize
                    // must be positive, or the modulo throws ArithmeticException from the second
                    // row on.
                    if (idx > 0 && idx % eventBlockSize == 0) {
                        fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
                    }
                }

                writer.endWrite();
                // This is a plain event, because the file is complete and an abort here has
                // nothing left to stop.
                fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, rowCount);
            } catch (IOException | RuntimeException ex) {
                FailedExportRollback.rollback(aPath, keepBytes, ex);
                throw ex;
            }
        } catch (IOException | RuntimeException ex) {
            // Every IOException or RuntimeException after the start event reports EXPORT_FAILED at
            // position 0 and is rethrown unchanged.
            fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0L);
            throw ex;
        }
    }

    private static String asciiRange() {
        StringBuilder sb = new StringBuilder(128);
        for (char c = 0; c < 0x80; c++) sb.append(c);
        return sb.toString();
    }

    private static VariableType mapType(DataValueType type) {
        if (type == DataValueType.STRING) {
            return VariableType.CHARACTER;
        }
        return VariableType.NUMERIC;
    }

    /**
     * Resolves the single dataset charset at export time.
     *
     * <p>Explicit {@link #CHARSET} wins. Blank → US-ASCII when
     * appending to an existing file (XPT carries no charset); otherwise
     * the source table's encoding when it is ASCII-compatible and still
     * encodable, falling back to US-ASCII.</p>
     */
    protected Charset retrieveCharset(Map<Property, String> aProperties, IDataTable aTable, boolean aAppendingToExisting) throws IOException {
        String cs = getStringValue(CHARSET, aProperties.get(CHARSET));
        if (cs != null && !cs.isBlank()) {
            Charset explicit;
            try {
                // Charset.forName signals bad or unknown names with runtime exceptions. Here they
                // become IOException.
                explicit = Charset.forName(cs.trim());
            } catch (RuntimeException e) {
                throw new IOException("Unsupported charset: " + cs, e);
            }
            // Validates up front that the explicit charset can be used for writing.
            SasExportLimits.reportingEncoder(explicit);
            return explicit;
        }
        if (aAppendingToExisting) {
            return StandardCharsets.US_ASCII;
        }
        Charset source = sourceCharset(aTable);
        return source != null ? source : StandardCharsets.US_ASCII;
    }

    /**
     * The source table's charset when it is ASCII-compatible and
     * still encodable; {@code null} when there is none to adopt.
     */
    private static @Nullable Charset sourceCharset(IDataTable aTable) {
        // A non-String value, a blank value or "MIXED" yields no source charset, and US-ASCII is
        // used.
        if (!(aTable.getMetaData().getMetaData("Encoding") instanceof String name)
            || name.isBlank() || "MIXED".equals(name)) {
            return null;
        }
        Charset cs;
        try {
            cs = Charset.forName(name.trim());
        } catch (RuntimeException e) {
            return null;
        }
        // Decode-only charsets and charsets that do not map ASCII to itself are not adopted.
        return cs.canEncode() && isAsciiCompatible(cs) ? cs : null;
    }

    /**
     * {@code true} when {@code aCharset} encodes the contiguous
     * ASCII block {@code 0x00}–{@code 0x7F} to its own byte values,
     * so an {@code XPT} file written in that charset stays readable
     * as US-ASCII.
     */
    static boolean isAsciiCompatible(Charset aCharset) {
        // String.getBytes replaces unmappable characters instead of throwing. A charset that
        // cannot hold ASCII therefore shows up as a length or byte mismatch rather than an
        // exception.
        byte[] encoded = ASCII_RANGE.getBytes(aCharset);
        // Anything but one byte per character fails here, for example UTF-16 with its BOM and
        // two-byte units.
        if (encoded.length != ASCII_RANGE.length()) {
            return false;
        }
        for (int i = 0; i < encoded.length; i++) {
            // Every expected value is below 0x80, so comparing the signed byte with the int index
            // is exact.
            if (encoded[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts a cell to the value passed to
     * {@link WriterXpt#writeRow(Object[])}.
     *
     * <p>XPT has no per-value missing-flag mechanism. Missing and invalid
     * cells become an empty string in character columns. In numeric
     * columns a missing token becomes its SAS missing value (or
     * {@code null} when it has none) and any other invalid value becomes
     * {@code null}.</p>
     */
    private static @Nullable Object extractValue(@Nullable Object raw, boolean aCharacter) {
        // A null cell stays null in character columns too; it does not become an empty string.
        if (raw == null) {
            return null;
        }
        if (raw instanceof MissingValue mv) {
            return aCharacter ? "" : toXptMissing(mv);
        }
        if (raw instanceof IDataValue dv) {
            if (dv.isMissingOrInvalid()) {
                // Only a wrapped missing token keeps its SAS missing code;
                // other invalid values cannot be represented in XPT.
                Object inner = dv.getValue();
                if (inner instanceof MissingValue missing) {
                    return aCharacter ? "" : toXptMissing(missing);
                }
                // An invalid value without a missing token loses its content: it becomes "" or
                // null.
                return aCharacter ? "" : null;
            }
            return dv.getValue();
        }
        // A plain object that is not a data value passes through as it is.
        return raw;
    }

    /**
     * Maps a missing token to the NaN that carries its SAS missing code,
     * or {@code null} when the token byte has no XPT missing
     * representation.
     */
    private static @Nullable Object toXptMissing(MissingValue mv) {
        // Masking keeps the low 8 bits as 0..255, so a value that was sign-extended can never
        // match the accepted range by its sign.
        int b = mv.getValue() & 0xFF;
        // Only 60, 64 and 65..90 have a payload in sasMissingNaN. Keep this test in step with its
        // branches.
        if (b != 60
            && b != 64
            && !(b >= 65
                && b <= 90)) {
            // Other token bytes have no XPT missing representation.
            return null;
        }
        return sasMissingNaN(b);
    }

    /**
     * Builds a SAS numeric-missing NaN for the given missing token
     * byte: {@code 60} → payload {@code 0xff}, {@code 64} → {@code 0xfe},
     * {@code 65}..{@code 90} ({@code 'A'}..{@code 'Z'}) → {@code 0xfd}
     * down to {@code 0xe4}.
     */
    private static double sasMissingNaN(int aMissingByteValue) {
        int tag;
        if (aMissingByteValue == 60) {
            tag = 0xff;
        } else if (aMissingByteValue == 64) {
            tag = 0xfe;
        } else if (aMissingByteValue >= 65
            && aMissingByteValue <= 90) {
            // 'A' (65) gives 0xfe - 1 = 0xfd and 'Z' (90) gives 0xfe - 26 = 0xe4, so each letter
            // gets its own payload below that of byte 64.
            tag = 0xfe - (aMissingByteValue - 0x40);
        } else {
            // Any other byte falls back to the payload of byte 64.
            tag = 0xfe;
        }
        // Sign bit, all exponent bits and the top mantissa bits set, with the tag in bits 40..47.
        // This is always a NaN. For 'A' (65) the tag is 0xfd, giving bits 0xFFFF_FD00_0000_0000.
        long bits = 0xFFFF_0000_0000_0000L | ((long) (tag & 0xFF) << 40);
        return Double.longBitsToDouble(bits);
    }
}
