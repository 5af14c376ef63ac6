package net.ralsania.datatable.provider.xlsx;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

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
import net.ralsania.datatable.values.TemporalOrigin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jspecify.annotations.Nullable;

/**
 * Reads a sheet of an Excel workbook as a table, streamed: the sheet named by the URI's fragment (ignoring case),
 * else the first. The first row names the columns. A column of numbers is LONG when all are whole, else DOUBLE; a
 * column of dates, date-times or times holds their SAS day or second counts (DOUBLE with the format
 * {@code E8601DA.}, {@code E8601DT.} or {@code TIME8.}); a column of booleans is BOOLEAN; any other column is
 * STRING, holding the text of its cells. Blank cells are missing values (null text).
 */
public class ExcelTableProvider extends AbstractDataTableProvider {

    private static final double SECONDS_PER_DAY = 86_400.0;
    private static final Set<Kind> NUMERIC = EnumSet.of(Kind.NUMBER, Kind.DATE, Kind.DATETIME, Kind.TIME);

    private enum Kind {
        NUMBER, DATE, DATETIME, TIME, BOOLEAN, TEXT
    }

    /** A cell: its kind, its value (number, SAS day or second count, boolean or text) and its text. */
    private record Value(Kind kind, Object value, String text) {
    }

    public ExcelTableProvider() {
        setName("ExcelTableProvider"); //$NON-NLS-1$
        setDescription("Reads a sheet of an Excel workbook as a data table."); //$NON-NLS-1$
    }

    @Override
    public List<FileInfo> getSupportedFileInfos() {
        return ExcelProviderSupplier.FIS;
    }

    @Override
    public IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
        return load(() -> {
            List<IDataTable> res = new ArrayList<>(1);
            readSheets(aUri, aUri.getFragment(), false, res::add);
            return res.get(0);
        });
    }

    /** @return the metadata of every sheet, in workbook order; each table URI names its sheet as fragment */
    public List<DataTableMeta> provideSheetMetaData(URI aUri) throws IOException {
        List<DataTableMeta> res = new ArrayList<>();
        readSheets(aUri, null, true, t -> res.add(t.getMetaData()));
        return res;
    }

    /** Reads all sheets, or the named one (null: the first), in one pass over the workbook. */
    private void readSheets(URI aUri, @Nullable String aSheet, boolean aAll, Consumer<IDataTable> aTables)
            throws IOException {
        try (InputStream in = URIHelper.openStream(aUri);
                Workbook wb = StreamingReader.builder().rowCacheSize(100).bufferSize(4096).open(in)) {
            for (Sheet sheet : wb) {
                if (aAll || aSheet == null || aSheet.equalsIgnoreCase(sheet.getSheetName())) {
                    aTables.accept(readSheet(aAll ? URIHelper.replaceFragment(aUri, sheet.getSheetName()) : aUri, sheet));
                    if (!aAll) {
                        return;
                    }
                }
            }
            if (!aAll) {
                throw new IOException("No sheet " + (aSheet != null ? aSheet + " " : "") + "in " + aUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } catch (RuntimeException ex) {
            // e.g. no workbook or a corrupt part
            throw new IOException("Can not read the workbook " + aUri + ": " + ex.getMessage(), ex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private IDataTable readSheet(URI aUri, Sheet aSheet) throws IOException {
        List<@Nullable String> names = new ArrayList<>();
        List<List<@Nullable Value>> cells = new ArrayList<>();
        int header = -1, rows = 0;
        for (Row row : aSheet) {
            if (header < 0) {
                header = row.getRowNum();
                for (Cell cell : row) {
                    Value v = value(cell);
                    grow(names, cell.getColumnIndex() + 1).set(cell.getColumnIndex(), v == null ? null : v.text().strip());
                }
                continue;
            }
            // rows missing between two rows are empty rows
            rows = row.getRowNum() - header;
            for (Cell cell : row) {
                Value v = value(cell);
                if (v != null) {
                    grow(columns(cells, cell.getColumnIndex() + 1).get(cell.getColumnIndex()), rows).set(rows - 1, v);
                }
            }
        }
        int count = Math.max(names.size(), cells.size());
        columns(cells, count);
        DataTableMetaSupport dtms = new DataTableMetaSupport(metadata);
        dtms.setTable(aUri, aSheet.getSheetName());
        dtms.setFileFormat("XLSX", null); //$NON-NLS-1$
        dtms.setDatasetSize(aUri);
        Kind[] kinds = new Kind[count];
        DataValueType[] types = new DataValueType[count];
        for (int c = 0; c < count; c++) {
            List<@Nullable Value> col = grow(cells.get(c), rows);
            Set<Kind> seen = EnumSet.noneOf(Kind.class);
            boolean whole = true;
            int length = 1;
            for (Value v : col) {
                if (v != null) {
                    seen.add(v.kind());
                    whole &= v.kind() == Kind.NUMBER && isWhole((Double) v.value());
                    length = Math.max(length, v.text().getBytes(StandardCharsets.UTF_8).length);
                }
            }
            kinds[c] = seen.size() == 1 ? seen.iterator().next()
                    : seen.equals(EnumSet.of(Kind.DATE, Kind.DATETIME)) ? Kind.DATETIME
                    : !seen.isEmpty() && NUMERIC.containsAll(seen) ? Kind.NUMBER : Kind.TEXT;
            types[c] = switch (kinds[c]) {
                case NUMBER -> whole ? DataValueType.LONG : DataValueType.DOUBLE;
                case DATE, DATETIME, TIME -> DataValueType.DOUBLE;
                case BOOLEAN -> DataValueType.BOOLEAN;
                case TEXT -> DataValueType.STRING;
            };
            String name = c < names.size() ? names.get(c) : null;
            dtms.addColumn(name == null || name.isEmpty() ? "V" + (c + 1) : name, types[c]) //$NON-NLS-1$
                    .length(types[c] == DataValueType.STRING ? length : 8).displayFormat(switch (kinds[c]) {
                        case DATE -> "E8601DA."; //$NON-NLS-1$
                        case DATETIME -> "E8601DT."; //$NON-NLS-1$
                        case TIME -> "TIME8."; //$NON-NLS-1$
                        default -> null;
                    });
        }
        DataTableMeta meta = dtms.getTableMeta().rowCount(rows).totalRowCount(rows).build();
        fireProgressEventOrAbort(null, EventType.METADATA_LOADED, 0, count);
        CachedDataTableColumn[] columns = createCachedColumns(meta);
        for (int c = 0; c < count; c++) {
            columns[c].setExpectedSize(rows);
            for (Value v : cells.get(c)) {
                columns[c].addElement(v == null ? (types[c] == DataValueType.STRING ? null : MissingValue.MIS)
                        : switch (types[c]) {
                            case STRING -> v.text();
                            case LONG -> ((Double) v.value()).longValue();
                            default -> kinds[c] == Kind.DATETIME && v.kind() == Kind.DATE
                                    ? (Double) v.value() * SECONDS_PER_DAY : v.value();
                        });
            }
            columns[c].complete();
        }
        return new ColumnCachedDataTable(meta, columns);
    }

    /** The value of a cell (of a formula its cached result); null for a blank or error cell. */
    private static @Nullable Value value(Cell aCell) {
        CellType type = aCell.getCellType() == CellType.FORMULA ? aCell.getCachedFormulaResultType() : aCell.getCellType();
        return switch (type) {
            case NUMERIC -> {
                double d = aCell.getNumericCellValue();
                if (!DateUtil.isCellDateFormatted(aCell)) {
                    yield new Value(Kind.NUMBER, d, isWhole(d) ? Long.toString((long) d) : Double.toString(d));
                }
                LocalDateTime ldt = aCell.getLocalDateTimeCellValue();
                // literal text and [$..]/[colour] sections of the number format are no date or time parts
                String f = aCell.getCellStyle().getDataFormatString().toLowerCase(Locale.ROOT)
                        .replaceAll("\"[^\"]*\"|\\[(\\$|(?![hms]+])[a-z]{2,})[^]]*]", ""); //$NON-NLS-1$ //$NON-NLS-2$
                boolean date = f.indexOf('y') >= 0 || f.indexOf('d') >= 0;
                boolean time = f.indexOf('h') >= 0 || f.indexOf('s') >= 0;
                if (time && !date) {
                    yield new Value(Kind.TIME, Math.round(d * SECONDS_PER_DAY * 1e6) / 1e6, ldt.toLocalTime().toString());
                }
                if (time) {
                    Duration s = Duration.between(TemporalOrigin.ORIGIN_DATE_TIME, ldt);
                    yield new Value(Kind.DATETIME, s.getSeconds() + s.getNano() / 1e9, ldt.toString());
                }
                yield new Value(Kind.DATE, (double) ChronoUnit.DAYS.between(TemporalOrigin.ORIGIN_DATE, ldt.toLocalDate()),
                        ldt.toLocalDate().toString());
            }
            case STRING -> new Value(Kind.TEXT, aCell.getStringCellValue(), aCell.getStringCellValue());
            case BOOLEAN -> new Value(Kind.BOOLEAN, aCell.getBooleanCellValue(), Boolean.toString(aCell.getBooleanCellValue()));
            default -> null;
        };
    }

    private static boolean isWhole(double aValue) {
        return aValue == Math.rint(aValue) && Math.abs(aValue) < 1e15;
    }

    /** Pads the list with nulls up to the size. */
    private static <T> List<@Nullable T> grow(List<@Nullable T> aList, int aSize) {
        while (aList.size() < aSize) {
            aList.add(null);
        }
        return aList;
    }

    /** Adds empty columns up to the size. */
    private static List<List<@Nullable Value>> columns(List<List<@Nullable Value>> aCells, int aSize) {
        while (aCells.size() < aSize) {
            aCells.add(new ArrayList<>());
        }
        return aCells;
    }
}
