package net.ralsania.datatable.impl;

import static java.lang.System.Logger.Level.ERROR;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * A Simple Datatable factory which can be used to create a data table from a
 * CSV file. This factory only supports already string-separated values with
 * an arbitrary one-character separator.
 */
public class SimpleDatatableFactory {

    // ------------------------------------------------------------------------
    // // Static Members
    // ------------------------------------------------------------------------

    private static final System.Logger LOGGER = System
	    .getLogger(SimpleDatatableFactory.class.getName());

    private static final char DEFAULT_SEPARATOR = ',';

    // ------------------------------------------------------------------------
    // // Members
    // ------------------------------------------------------------------------

    /**
     * Separator used while scanning lines. Defaults to {@code  ,}
     */
    @Getter
    @Setter
    private char separator = DEFAULT_SEPARATOR;

    /**
     * Character set used while reading from a file or stream. Defaults to UTF-8.
     */
    @Getter
    @Setter
    @NonNull
    private Charset charset = StandardCharsets.UTF_8;

    // ------------------------------------------------------------------------
    // // Public Methods
    // ------------------------------------------------------------------------

    /**
     * Creates a new DataTable from the CSV file using the factory's default charset.
     *
     * @param aFile the CSV file to read
     * @return a column-cached data table
     * @throws IOException if the file cannot be read
     */
    public IDataTable createFrom(File aFile) throws IOException {
        return createFrom(aFile, charset);
    }

    /**
     * Creates a new DataTable from the CSV file using the specified charset.
     *
     * @param aFile the CSV file to read
     * @param aCharset the character set to use
     * @return a column-cached data table
     * @throws IOException if the file cannot be read
     */
    public IDataTable createFrom(File aFile, Charset aCharset) throws IOException {
	// try-with-resources closes the reader this method opens. The file name becomes the table name
	// and label.
	try (BufferedReader br = Files.newBufferedReader(aFile.toPath(), aCharset)) {
	    return createFrom(br, aFile.getName());
	}
    }

    /**
     * Creates a new DataTable from the InputStream using the factory's default charset.
     *
     * @param aStream the stream to read
     * @return a column-cached data table
     * @throws IOException if the stream cannot be read
     */
    public IDataTable createFrom(InputStream aStream) throws IOException {
	// The InputStreamReader is not closed here, so closing aStream is left to the caller.
	return createFrom(new InputStreamReader(aStream, charset));
    }

    /**
     * Creates a new DataTable from the Reader.
     *
     * @param aReader the reader to read
     * @return a column-cached data table
     * @throws IOException if the reader cannot be read
     */
    public IDataTable createFrom(Reader aReader) throws IOException {
	return createFrom(aReader, "CSV");
    }

    /**
     * Creates a new DataTable from a plain CSV string.
     *
     * @param aCsv the CSV content as string
     * @return a column-cached data table
     * @throws IOException if reading fails
     */
    public IDataTable createFromString(String aCsv) throws IOException {
	return createFrom(new StringReader(aCsv));
    }

    // ------------------------------------------------------------------------
    // // private Services
    // ------------------------------------------------------------------------

    /**
     * Creates a new DataTable from the Reader.
     *
     * @param aReader the reader to read
     * @param aTableName the name and label of the created table
     * @return a column-cached data table
     * @throws IOException if the reader cannot be read
     */
    private IDataTable createFrom(Reader aReader, String aTableName) throws IOException {
        // An existing BufferedReader is reused rather than wrapped a second time.
        BufferedReader br = (aReader instanceof BufferedReader b) ? b : new BufferedReader(aReader);

        // The first line is always the header. A missing or blank first line is rejected before
        // any rows are read.
        String headerLine = br.readLine();
        if (headerLine == null || headerLine.isBlank()) {
            throw new IOException("CSV data is empty or has no header line.");
        }

        // The header decides the column count. Extra cells in data rows are ignored, and missing
        // cells are read as "".
        String[] columnNames = parseLine(headerLine);

        // Read all data rows into memory for type detection
        List<String[]> rows = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            // Blank lines are skipped, so they never become rows.
            if (line.isBlank()) continue;
            rows.add(parseLine(line));
        }

        // Determine data types per column
        int colCount = columnNames.length;
        DataValueType[] types = new DataValueType[colCount];
        for (int c = 0; c < colCount; c++) {
            // Type detection needs every row first, which is why all rows are kept in memory.
            types[c] = detectColumnType(rows, c);
        }

        // Create column metadata
        DataTableColumnMeta[] colMetas = new DataTableColumnMeta[colCount];
        for (int c = 0; c < colCount; c++) {
            // Names and labels are trimmed. The length is 8 for DOUBLE columns and 200 for
            // everything else.
            colMetas[c] = DataTableColumnMeta.builder()
                    .index(c)
                    .name(columnNames[c].trim())
                    .label(columnNames[c].trim())
                    .type(types[c])
                    .length(types[c] == DataValueType.DOUBLE ? 8 : 200)
                    .build();
        }

        int rowCount = rows.size();
        DataTableMeta meta = DataTableMeta.builder()
                .name(aTableName)
                .label(aTableName)
                .rowCount(rowCount)
                .totalRowCount(rowCount)
                .setColumns(colMetas)
                .build();

        // Create column-cached columns from the parsed rows
        CachedDataTableColumn[] columns = new CachedDataTableColumn[colCount];
        for (int c = 0; c < colCount; c++) {
            columns[c] = new CachedDataTableColumn(c, types[c]);
            // The expected size is set before the first addElement, and complete() is called only
            // after the last one.
            columns[c].setExpectedSize(rowCount);

            for (int r = 0; r < rowCount; r++) {
                String[] row = rows.get(r);
                // Detection trims both sides, but stored values are trimmed only on the right.
                // Double.parseDouble ignores surrounding whitespace itself, so " 3" is still read
                // as 3.0.
                String cell = (c < row.length) ? CDT.trimRight(row[c]) : "";
                columns[c].addElement(getValueForType(cell, types[c]));
            }
            columns[c].complete();
        }

        return new ColumnCachedDataTable(meta, columns);
    }

    /**
     * Analyze a single value string to create the appropriate object value
     *
     * @param aValueString        the value as String
     * @param aType               the type of the property
     */
    protected Object getValueForType(String aValueString, DataValueType aType) {

        if (aType == DataValueType.DOUBLE) {
            // A blank cell or a lone "." is stored as MIS in numeric columns.
            if (CDT.isBlankOrNull(aValueString) || aValueString.equals(".")) {
                return MissingValue.MIS;
            }

            try {
                return Double.parseDouble(aValueString);
            } catch (NumberFormatException nfx) {
                // Check whether it is a MissingValue after all
                MissingValue mv = missingOrNull(aValueString);
                if (mv != null) {
                    return mv;
                }

                LOGGER.log(ERROR, nfx.getMessage(), nfx);
                return MissingValue.MIS;
            }
        } else if (aType == DataValueType.STRING) {
            // Blank string cells are stored as "", never as a missing value.
            return CDT.isBlankOrNull(aValueString) ? "" : aValueString;
        }

        // Only DOUBLE and STRING are handled. Any other type yields MIS_ERROR for every cell.
        LOGGER.log(ERROR, "Unexpected type {0}", aType);
        return MissingValue.MIS_ERROR;
    }

    // ------------------------------------------------------------------------
    // // private Services
    // ------------------------------------------------------------------------

    /**
     * Determines the data type of a column: DOUBLE unless a non-empty cell is
     * neither a number nor a missing value code.
     *
     * @param aRows list of all data rows (without header)
     * @param aColIndex column index to check
     * @return detected data type
     */
    private DataValueType detectColumnType(List<String[]> aRows, int aColIndex) {
        for (String[] row : aRows) {
            String cell = (aColIndex < row.length) ? row[aColIndex].trim() : "";
            // Empty cells do not vote, so a column that is entirely empty becomes DOUBLE. One
            // non-numeric cell that is not a missing-value code is enough to make the whole column
            // STRING.
            if (cell.isEmpty()) continue;

            // If it is a MissingValue or a number -> still consider it DOUBLE
            if (isDouble(cell)) continue;

            // Everything else -> STRING
            return DataValueType.STRING;
        }

        // Column is entirely empty or numeric -> DOUBLE
        return DataValueType.DOUBLE;
    }

    /**
     * Determine whether the value is a double style value. All numbers and
     * all missing value codes are considered doulbe style values.
     *
     * @param aValue the value to check
     * @return <code>true</code> when it is a double style value otherwise <code>false</code>
     */
    private static boolean isDouble(String aValue) {

        if (CDT.isBlankOrNull(aValue)) {
            return true;
        }

        try {
            Double.parseDouble(aValue);
        } catch (NumberFormatException e) {
            // Provide MissingValues
            return (missingOrNull(aValue) != null);
        }
        return true;
    }

    private static @Nullable MissingValue missingOrNull(String aValue) {
        // Callers treat a null result as "not a missing-value code".
        return MissingValue.forValue(aValue, null);
    }

    /**
     * Simple CSV parser: Handles quoted fields.
     * Quoted fields may contain separators, quotes are escaped as ""
     */
    private String[] parseLine(String aLine) {
        List<String> fields = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;

        // A quote toggles quoting anywhere in a field, not only at its start. For example, a"b,c"d
        // gives the single field ab,cd. An unclosed quote keeps the rest of the line in one field.
        // A field cannot span lines, because each line is parsed on its own.
        for (int i = 0; i < aLine.length(); i++) {
            char ch = aLine.charAt(i);

            if (inQuotes) {
                if (ch == '"') {
                    // Inside quotes, "" becomes one literal quote and the second character is
                    // consumed.
                    if (i + 1 < aLine.length() && aLine.charAt(i + 1) == '"') {
                        sb.append('"'); // escaped quote
                        i++;
                    } else {
                        inQuotes = false; // end of quoted section
                    }
                } else {
                    sb.append(ch);
                }
            } else {
                if (ch == '"') {
                    inQuotes = true;
                } else if (ch == separator) {
                    fields.add(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
        }
        // There is always at least one field. "a,,b" gives three fields, and a trailing separator
        // gives an empty last field.
        fields.add(sb.toString()); // Add last field

        return fields.toArray(String[]::new);
    }
}
