package net.ralsania.datatable.exporter.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.formats.DisplayFormatCategory;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.impl.formats.RFormatFactory;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.TemporalOrigin;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a CDT table as one sheet of an XLSX workbook.
 *
 * <p>Uses {@link SXSSFWorkbook} so large tables are written with bounded memory instead of
 * the whole sheet being held on the heap. Cells are typed: SAS/R date columns become date cells
 * rendered in the display zone, {@code LONG}/{@code DOUBLE} become numeric cells, {@code BOOLEAN}
 * boolean cells and everything else a string cell.
 *
 * <h2>Guards and progress</h2>
 * Only the XLSX single-sheet limits are pre-checked (rows {@code 1,048,576 − 1}, columns
 * {@code 16,384}); violations fail fast with {@link IOException} before any data is written.
 * {@link net.ralsania.datatable.exporter.ExportProgressEvent ExportProgressEvent}s are fired every
 * {@link #getEventBlockSize() eventBlockSize} rows and allow cooperative abort.
 *
 * <h2>Properties</h2>
 * <dl>
 *   <dt>{@link #SHEET_NAME}</dt>
 *     <dd>Name of the worksheet. Must not contain {@code [ ] : * ? / \} and at most
 *     {@value #MAX_SHEET_NAME_LENGTH} characters (Excel limit); an invalid name is rejected with
 *     {@link IOException} rather than silently rewritten, e.g. {@code Sheet1}.</dd>
 *   <dt>{@link #FREEZE_HEADER}</dt>
 *     <dd>Freeze the first row containing the column names, e.g. {@code true}.</dd>
 *   <dt>{@link #APPEND}</dt>
 *     <dd>Append the table as a new sheet to an existing workbook at the target path instead of
 *     replacing it; if no file exists yet, a new workbook is created, e.g. {@code false}.</dd>
 * </dl>
 */
public class ExcelTableExporter extends AbstractDataTableExporter
{
    private static final System.Logger LOGGER = System.getLogger(ExcelTableExporter.class.getName());

    /** Maximum sheet name length allowed by Excel. */
    private static final int MAX_SHEET_NAME_LENGTH = 31;

    /** The name of the Excel sheet. */
    public static final Property SHEET_NAME = Property.forString("Sheet Name", "The name of the worksheet.", "Sheet1").withMaxLength(MAX_SHEET_NAME_LENGTH);
    /** Freeze the header row so it stays visible while scrolling. */
    public static final Property FREEZE_HEADER = Property.forBoolean("Freeze Header Row", "Freeze the first row containing column headers.", true);
    /**
     * Append the table as a <em>new sheet</em> to an existing XLSX workbook at the target path
     * instead of replacing it; if no file exists yet, a new workbook is created.
     */
    public static final Property APPEND = Property.forBoolean("Append", "Append as a new sheet to an existing file instead of replacing it.", false);

    private static final List<Property> PROPERTIES = List.of(SHEET_NAME, FREEZE_HEADER, APPEND);

    /** Row window for the streaming writer; bounds memory instead of buffering the whole sheet. */
    private static final int ROW_ACCESS_WINDOW = 100;

    /** Maximum text length an Excel cell can hold; longer strings are truncated on write. */
    private static final int MAX_CELL_TEXT_LENGTH = SpreadsheetVersion.EXCEL2007.getMaxTextLength();

    /** Seconds per day; Excel time values are fractions of a day. */
    private static final double SECONDS_PER_DAY = 86_400.0;

    /** Number formats of the date, date-time and time cells. */
    private static final String DATE_FORMAT = "yyyy-mm-dd";
    private static final String DATETIME_FORMAT = "yyyy-mm-dd hh:mm:ss";
    private static final String TIME_FORMAT = "hh:mm:ss";

    @Getter
    @Setter
    private int eventBlockSize = 7845;

    public ExcelTableExporter()
    {
        super(PROPERTIES);
    }

    @Override
    public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath, int ... aColumns)
            throws IOException
    {
        int[] cols = aColumns;
        // A null or empty column list exports every column of the table.
        if (CDT.isEmptyOrNull(cols))
        {
            cols = aTable.getMetaData().getAllColumns().mapToInt(DataTableColumnMeta::getIndex).toArray();
        }

        // A null map is treated as empty, so each property falls back to its default.
        var properties = aProperties != null ? aProperties : Collections.<Property, String> emptyMap();
        int maxRows = SpreadsheetVersion.EXCEL2007.getMaxRows();
        int maxColumns = SpreadsheetVersion.EXCEL2007.getMaxColumns();
        // Row 0 holds the header, so at most 1,048,575 data rows fit. The 1L makes the comparison
        // use long arithmetic.
        if (aTable.getRowCount() > maxRows - 1L) // Header row plus data
        {
            throw new IOException("Table has more rows than XLSX supports (max " + (maxRows - 1) + ", got " + aTable.getRowCount() + ")");
        }
        if (cols.length > maxColumns)
        {
            throw new IOException("Table has more columns than XLSX supports (max " + maxColumns + ", got " + cols.length + ")");
        }

        var    sheetName    = getStringValue(SHEET_NAME, properties.get(SHEET_NAME));
        var    freezeHeader = getBooleanValue(FREEZE_HEADER, properties.get(FREEZE_HEADER));
        var    append       = getBooleanValue(APPEND, properties.get(APPEND));

        // Fired before any file is opened, so an abort here leaves the target unchanged.
        fireStartEventAndFailOnAbort(aTable);

        SXSSFWorkbook workbook;
        try
        {
            // Without an existing file, append behaves like a fresh export.
            if (append && Files.exists(aPath))
            {
                // Loads the whole existing workbook into memory. Only the new sheet is streamed.
                XSSFWorkbook xssfBase = openBaseWorkbook(aPath);
                try
                {
                    // The name must be made unique against the base before wrapping it, because
                    // createSheet on a taken name throws.
                    sheetName = safeAndUniqueSheetName(xssfBase, sheetName);
                    workbook = new SXSSFWorkbook(xssfBase, ROW_ACCESS_WINDOW);
                }
                catch (IOException | RuntimeException ex)
                {
                    // The streaming workbook was never assigned, so the base must be closed here
                    // or it would stay open. A close failure is kept as suppressed so the original
                    // exception still propagates.
                    try
                    {
                        xssfBase.close();
                    }
                    catch (IOException closeEx)
                    {
                        ex.addSuppressed(closeEx);
                    }
                    throw ex;
                }
            }
            else
            {
                // A new workbook has no sheets, so only validity is checked, not uniqueness.
                sheetName = safeSheetName(sheetName);
                workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // Setup-phase failures (file open, sheet-name checks) must reach EXPORT_FAILED too.
            fireEventGuarded(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0, ex);
            throw ex;
        }

        // Closes the workbook on every path once it exists, including after a failed write.
        try (var toClose = workbook)
        {
            try
            {
                writeSheet(workbook, sheetName, aTable, aPath, cols, freezeHeader);
            }
            catch (IOException | RuntimeException ex)
            {
                // Guarded so a throwing listener cannot replace the original failure.
                fireEventGuarded(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0, ex);
                throw ex;
            }
        }
    }

    /**
     * Opens the existing workbook at {@code aPath} as the base for an append.
     */
    XSSFWorkbook openBaseWorkbook(Path aPath) throws IOException
    {
        try (InputStream in = Files.newInputStream(aPath))
        {
            return new XSSFWorkbook(in);
        }
    }

    private void writeSheet(SXSSFWorkbook aWorkbook, String aSheetName, IDataTable aTable, Path aPath, int[] aCols,
                            boolean aFreezeHeader) throws IOException
    {
        // The name was already validated, and made unique when appending.
        Sheet sheet = aWorkbook.createSheet(aSheetName);
        var   colMetas   = aTable.getMetaData().getColumns(aCols).toArray(DataTableColumnMeta[]::new);

        CellStyle headerStyle = createHeaderStyle(aWorkbook);

        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < colMetas.length; i++)
        {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(colMetas[i].getName());
            cell.setCellStyle(headerStyle);
        }

        if (aFreezeHeader)
        {
            // Freezes one row and no columns.
            sheet.createFreezePane(0, 1);
        }

        // Fired after the header row and before any data row.
        fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0);

        // date-format categories and export zones, classified once per column
        DisplayFormatCategory[] dateCats = new DisplayFormatCategory[colMetas.length];
        ZoneId[] zones = new ZoneId[colMetas.length];
        for (int i = 0; i < colMetas.length; i++)
        {
            dateCats[i] = classifyColumn(colMetas[i]);
            zones[i] = zoneOf(colMetas[i]);
        }
        // Styles are created once and shared by every cell, because creating one per cell would
        // quickly reach the workbook's cell-style limit.
        DateStyles dateStyles = createDateStyles(aWorkbook);

        for (long idx = 0; idx < aTable.getRowCount(); idx++)
        {
            // Data starts at row 1, below the header. The int cast cannot overflow because export
            // already capped the row count.
            Row          row      = sheet.createRow((int)(idx + 1));
            IDataTableRow tableRow = aTable.getRow(idx);
            for (int c = 0; c < aCols.length; c++)
            {
                var dataValue = tableRow.getDataValue(aCols[c]);
                setCellValue(row.createCell(c), dataValue, dateCats[c], zones[c], dateStyles);
            }

            // Skips idx 0. With the default block size of 7845, events fire at idx 7845, 15690 and
            // so on. An abort stops the export before the file is written.
            if (idx > 0 && (idx % eventBlockSize) == 0)
            {
                fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.ROW_EXPORTED, idx);
            }
        }

        // The file is only opened here, after every row is built. An abort or failure before this
        // point leaves an existing target untouched. In append mode the base was read completely
        // beforehand, so opening the same path for writing, which truncates it, cannot lose the
        // old sheets.
        try (OutputStream os = Files.newOutputStream(aPath))
        {
            aWorkbook.write(os);
        }

        // Reports the full row count once the file has been written.
        fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
    }

    /** Fires an event; an exception thrown by a listener is attached to the original as suppressed. */
    private void fireEventGuarded(IDataTable aTable, ExportProgressEvent.EventType aType, long aExportedRows,
            Exception aOriginal)
    {
        try
        {
            fireEvent(aTable, aType, aExportedRows);
        }
        catch (RuntimeException evtEx)
        {
            aOriginal.addSuppressed(evtEx);
        }
    }

    /**
     * Validates {@code aName} against Excel's sheet-name rules without rewriting it. POI's
     * {@link WorkbookUtil#createSafeSheetName} substitutes forbidden chars and truncates to 31
     * chars, so it is only used as the detector: if the result differs, the name was invalid and
     * is rejected instead of being silently changed to something the user did not type.
     *
     * @throws IOException if the name is not a valid Excel sheet name
     */
    private String safeSheetName(String aName) throws IOException
    {
        String safe = WorkbookUtil.createSafeSheetName(aName);
        // Any difference from the input means a forbidden char or excess length, and the name is
        // rejected unchanged.
        if (!safe.equals(aName))
            throw new IOException(("Sheet name '%s' is not valid for Excel: contains forbidden chars " +
                "([]:*?/\\) or exceeds %d chars. Choose a different name.").formatted(aName, MAX_SHEET_NAME_LENGTH));
        return safe;
    }

    /**
     * Like {@link #safeSheetName} but also guarantees the name is not already taken <i>in
     * {@code aWorkbook}</i>, since {@code createSheet} would otherwise throw
     * {@code IllegalArgumentException}. On a collision a {@code _2} (up to {@code _999}) suffix is
     * appended; the base is truncated so the suffixed name stays within the Excel length limit.
     *
     * @throws IOException if no safe, unique name exists or the name is invalid Excel
     */
    private String safeAndUniqueSheetName(XSSFWorkbook aWorkbook, String aName) throws IOException
    {
        String safe = safeSheetName(aName);
        if (aWorkbook.getSheet(safe) == null)
            return safe;
        for (int suffix = 2; suffix < 1000; suffix++)
        {
            String suffixStr = "_" + suffix;
            // Reserves room for the suffix so the result stays within 31 chars. A 31-char name is
            // cut to 29 chars for "_2" and to 27 chars for "_100".
            int    budget    = MAX_SHEET_NAME_LENGTH - suffixStr.length();
            String base      = safe.length() > budget ? safe.substring(0, budget) : safe;
            String candidate = WorkbookUtil.createSafeSheetName(base + suffixStr);
            if (aWorkbook.getSheet(candidate) == null)
                return candidate;
        }
        throw new IOException(("No unique sheet name left for '%s': the suffixes _2 to _999 are all " +
            "taken. Choose a different name.").formatted(aName));
    }

    private CellStyle createHeaderStyle(SXSSFWorkbook aWorkbook)
    {
        CellStyle style = aWorkbook.createCellStyle();
        Font font = aWorkbook.createFont();
        font.setBold(true);

        style.setFont(font);

        return style;
    }

    /**
     * Writes a cell typed after the value: SAS/R date columns get a date cell rendered in the
     * display zone, {@code LONG}/{@code DOUBLE} become numeric cells (non-finite values a blank
     * cell), {@code BOOLEAN} boolean cells and everything else a string cell.
     */
    private void setCellValue(Cell aCell, IDataValue aValue, DisplayFormatCategory aDateCategory, ZoneId aZone,
                              DateStyles aDateStyles)
    {
        // Missing and invalid values become blank cells rather than text.
        if (aValue == null || aValue.isMissingOrInvalid())
        {
            aCell.setBlank();
            return;
        }
        // Temporal formatting applies only to numeric values. If it declines, the value falls
        // through to the plain numeric cell below.
        if (isNumeric(aValue.getType()) && setTemporalCellValue(aCell, aValue, aDateCategory, aZone, aDateStyles))
        {
            return;
        }
        switch (aValue.getType())
        {
            case LONG ->
                    setLongCellValue(aCell, ((Number)aValue.getValue()).longValue());
            case DOUBLE ->
                    setNumericCellValue(aCell, ((Number)aValue.getValue()).doubleValue());
            case BOOLEAN ->
                    aCell.setCellValue(((Boolean)aValue.getValue()).booleanValue());
            default ->
                    {
                        // A null payload is written as blank instead of being rendered as text.
                        if (aValue.getValue() == null)
                        {
                            aCell.setBlank();
                        }
                        else
                        {
                            setStringCellValue(aCell, aValue.getValueAsString());
                        }
                    }
        }
    }

    /**
     * Writes a date/date-time/time cell for the column's display-format category; returns false if
     * the column has no temporal category or the value is non-finite or out of range, so the
     * caller falls through to the numeric cell.
     */
    private boolean setTemporalCellValue(Cell aCell, IDataValue aValue, DisplayFormatCategory aCategory,
                                         ZoneId aZone, DateStyles aDateStyles)
    {
        double raw = ((Number)aValue.getValue()).doubleValue();
        if (!Double.isFinite(raw)) return false;
        try
        {
            switch (aCategory)
            {
                case DATE_SAS ->
                        {
                            // SAS numeric dates are whole days since TemporalOrigin.ORIGIN_DATE
                            aCell.setCellValue(TemporalOrigin.ORIGIN_DATE.plusDays((long) raw));
                            aCell.setCellStyle(aDateStyles.date());
                        }
                case DATE_UNIX ->
                        {
                            // R Date is a day count since the Unix epoch
                            aCell.setCellValue(LocalDate.ofEpochDay((long) raw));
                            aCell.setCellStyle(aDateStyles.date());
                        }
                case DATETIME_SAS ->
                        {
                            aCell.setCellValue(TemporalOrigin.ORIGIN_DATE_TIME
                                    .plusSeconds(wholeSeconds(raw)).plusNanos(fractionNanos(raw)));
                            aCell.setCellStyle(aDateStyles.dateTime());
                        }
                case DATETIME_UNIX ->
                        {
                            // The converted value is laid out with offset UTC below, so no further
                            // zone shift is applied after this call.
                            double local = RFormatFactory.localSeconds(raw, aZone);
                            aCell.setCellValue(LocalDateTime
                                    .ofEpochSecond(wholeSeconds(local), 0, ZoneOffset.UTC)
                                    .plusNanos(fractionNanos(local)));
                            aCell.setCellStyle(aDateStyles.dateTime());
                        }
                case TIME_SAS ->
                        {
                            // POI represents time-of-day as a day fraction
                            aCell.setCellValue(raw / SECONDS_PER_DAY);
                            aCell.setCellStyle(aDateStyles.time());
                        }
                default ->
                        {
                            return false;
                        }
            }
            return true;
        }
        catch (DateTimeException e)
        {
            // Covers dates whose day or second count lies outside java.time's range.
            return false; // out-of-range surrogate renders as a numeric cell
        }
    }

    /** Date-format category of a column. */
    private static DisplayFormatCategory classifyColumn(DataTableColumnMeta aColumn)
    {
        return DisplayFormatCategory.classify(aColumn);
    }

    /**
     * Floors rather than truncating, so negative times stay before the origin. For -1.25 s this
     * gives -2 s, and fractionNanos adds 750,000,000 nanos.
     */
    private static long wholeSeconds(double aSeconds)
    {
        return (long) Math.floor(aSeconds);
    }

    private static long fractionNanos(double aSeconds)
    {
        // Rounds the fraction to whole microseconds, then scales to nanos. A fraction of 0.9999996
        // s rounds to 1,000,000 µs, i.e. 1,000,000,000 nanos; plusNanos carries that into the next
        // second.
        return Math.round((aSeconds - Math.floor(aSeconds)) * 1_000_000.0) * 1000L;
    }

    private static ZoneId zoneOf(DataTableColumnMeta aColumn)
    {
        String fmt = aColumn.getDisplayFormat();
        if (fmt == null || fmt.isBlank())
        {
            // Falls back to the "displayFormat" metadata entry; a non-String entry counts as no
            // format.
            fmt = aColumn.getMetaData("displayFormat") instanceof String s ? s : null;
        }
        return RFormatFactory.zoneOf(fmt);
    }

    private static boolean isNumeric(DataValueType aType)
    {
        return aType == DataValueType.LONG || aType == DataValueType.DOUBLE;
    }

    private DateStyles createDateStyles(SXSSFWorkbook aWorkbook)
    {
        DataFormat format = aWorkbook.createDataFormat();

        return new DateStyles(
                dateStyle(aWorkbook, format, DATE_FORMAT),
                dateStyle(aWorkbook, format, DATETIME_FORMAT),
                dateStyle(aWorkbook, format, TIME_FORMAT));
    }

    private CellStyle dateStyle(SXSSFWorkbook aWorkbook, DataFormat aFormat, String aPattern)
    {
        CellStyle style = aWorkbook.createCellStyle();
        style.setDataFormat(aFormat.getFormat(aPattern));
        return style;
    }

    /**
     * POI numeric cells are IEEE doubles (53-bit mantissa), so a {@code LONG} outside ±2^53 cannot
     * be represented exactly. The value is still written best-effort as a double, but a warning is
     * logged when the rounding matters.
     */
    private void setLongCellValue(Cell aCell, long aValue)
    {
        double widened = aValue;
        // A round trip that changes the value means the long lost precision. For example, 2^53+1
        // widens to 2^53.
        if ((long) widened != aValue || aValue == Long.MAX_VALUE)
        {
            // Long.MAX_VALUE survives the saturating cast back, so it is checked explicitly
            LOGGER.log(System.Logger.Level.WARNING, ("LONG value %d at row=%d col=%d cannot be represented exactly as " +
                    "an Excel number and is written as %s (Excel stores numbers as IEEE doubles " +
                    "with 53-bit precision)").formatted(aValue, aCell.getRowIndex(),
                    aCell.getColumnIndex(), widened));
        }
        setNumericCellValue(aCell, widened);
    }

    /**
     * Writes a numeric cell, or a blank cell with a debug log for {@code NaN}/{@code Infinity}.
     */
    private void setNumericCellValue(Cell aCell, double aValue)
    {
        // Excel has no NaN or Infinity number, so these values become blank cells.
        if (!Double.isFinite(aValue))
        {
            LOGGER.log(System.Logger.Level.DEBUG, "Non-finite numeric value at row=%d col=%d written as blank"
                    .formatted(aCell.getRowIndex(), aCell.getColumnIndex()));
            aCell.setBlank();
            return;
        }
        aCell.setCellValue(aValue);
    }

    /**
     * Excel caps the text of a cell at {@link #MAX_CELL_TEXT_LENGTH}; a longer value is truncated
     * on write with an explicit warning.
     */
    private void setStringCellValue(Cell aCell, String aText)
    {
        String text = aText;
        if (text != null && text.length() > MAX_CELL_TEXT_LENGTH)
        {
            LOGGER.log(System.Logger.Level.WARNING, ("Cell text at row=%d col=%d truncated from %d to %d chars " +
                    "(Excel spec limit)").formatted(aCell.getRowIndex(), aCell.getColumnIndex(),
                    text.length(), MAX_CELL_TEXT_LENGTH));
            // Keeps the first MAX_CELL_TEXT_LENGTH chars (32,767 for XLSX) and drops the rest.
            text = text.substring(0, MAX_CELL_TEXT_LENGTH);
        }
        aCell.setCellValue(text);
    }

    /** Cell styles of the temporal cells (POI represents every temporal value as an Excel number). */
    private record DateStyles(CellStyle date, CellStyle dateTime, CellStyle time)
    {
    }
}
