package net.ralsania.datatable.impl.formats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractTableDataParser;
import net.ralsania.datatable.values.DataValueType;

/**
 * Builds the {@code FORMATS} helper table from a {@link IFormatCatalog}. One row per code in every
 * {@link ValueFormat}; the column names are fixed:
 *
 * <ul>
 *   <li>{@code FMTNAME}  (string) - name of the format (without the leading {@code $} for character formats)</li>
 *   <li>{@code TYPE}     (string, 1 byte) - {@code C} for character, {@code N} for numeric formats</li>
 *   <li>{@code START}    (string) - the code (the value formats map is keyed by code; numeric codes are trimmed,
 *       so e.g. {@code 2} rather than {@code " 2"})</li>
 *   <li>{@code LABEL}    (string) - the decoded label</li>
 * </ul>
 *
 * Multiple rows per format; rows are in format-name order, codes in the format's map order.
 *
 * <p>
 * The lengths of the string columns are the widest value in the respective column (min. 8 for {@code FMTNAME},
 * min. 1 otherwise; {@code TYPE} is always 1).
 */
public class CatalogValueFormatTableFactory {

  private static final System.Logger LOGGER = System.getLogger(CatalogValueFormatTableFactory.class.getName());

  /** Name of the generated table. */
  private static final String TABLE_NAME = "FORMATS";

  /**
   * Builds the format-values table for {@code aCatalog}. Only {@link ValueFormat}s contribute rows; a null or format-less
   * catalog yields an empty (but correctly described) table.
   */
  public IDataTable getAsTable(IFormatCatalog aCatalog) {
    // The indices 0 to 3 must match the index() values in buildMeta and the column order passed to
    // ColumnCachedDataTable.
    final CachedDataTableColumn colFmtName = new CachedDataTableColumn(0, DataValueType.STRING);
    final CachedDataTableColumn colType = new CachedDataTableColumn(1, DataValueType.STRING);
    final CachedDataTableColumn colStart = new CachedDataTableColumn(2, DataValueType.STRING);
    final CachedDataTableColumn colLabel = new CachedDataTableColumn(3, DataValueType.STRING);

    // widths of the string columns: the widest value, at least the respective built-in minimum
    int maxName = 8;
    int maxStart = 1;
    int maxLabel = 1;
    long rowCount = 0L;

    // A null catalog skips the loop. The columns are still completed empty and the metadata
    // reports 0 rows.
    if (aCatalog != null) {
      List<ValueFormat> sorted = collectValueFormats(aCatalog);
      // Natural String order is case-sensitive and includes the '$'. Character formats therefore
      // sort before names starting with a letter or digit.
      sorted.sort(Comparator.comparing(ValueFormat::getName));

      for (ValueFormat vf : sorted) {
        String name = vf.getName(); // character format names start with '$'
        boolean isChar = name.startsWith("$");
        String type = isChar ? "C" : "N";
        // For example "$CITY" is written as "CITY". Only TYPE then tells character and numeric
        // formats apart.
        String written = isChar ? name.substring(1) : name;

        for (Map.Entry<String, String> e : vf.getValueMap().entrySet()) {
          // requireNonNull makes a null result from tri fail here instead of entering the column.
          String start = Objects.requireNonNull(AbstractTableDataParser.tri(e.getKey(), ""));
          if (!isChar) {
            // Character codes are kept as they are, including blanks.
            start = start.trim(); // numeric codes: strip the padding
          }
          String label = Objects.requireNonNull(AbstractTableDataParser.tri(e.getValue(), ""));

          colFmtName.addElement(written);
          colType.addElement(type);
          colStart.addElement(start);
          colLabel.addElement(label);

          // Widths count String.length(), i.e. UTF-16 chars, not bytes.
          maxName = Math.max(maxName, written.length());
          maxStart = Math.max(maxStart, start.length());
          maxLabel = Math.max(maxLabel, label.length());
          // One row per code, so a format with an empty value map adds no rows.
          rowCount++;
        }
      }
    }

    // Every column is completed, including when empty, before the table is built.
    colFmtName.complete();
    colType.complete();
    colStart.complete();
    colLabel.complete();

    DataTableMeta meta = buildMeta(rowCount, maxName, maxStart, maxLabel);
    return new ColumnCachedDataTable(meta, colFmtName, colType, colStart, colLabel);
  }

  /** The value formats of {@code aCatalog}; non-value formats are not representable here and are skipped. */
  private static List<ValueFormat> collectValueFormats(IFormatCatalog aCatalog) {
    List<ValueFormat> out = new ArrayList<>();
    for (IDataFormat f : aCatalog.getFormats()) {
      if (f instanceof ValueFormat vf) {
        out.add(vf);
      } else {
        // other formats have no code/label view - don't skip them silently, leave a trace
        LOGGER.log(System.Logger.Level.DEBUG, "Skipping non-value format: {0}", f.getName());
      }
    }
    return out;
  }

  private static DataTableMeta buildMeta(long aRowCount, int aMaxName, int aMaxStart, int aMaxLabel) {
    DataTableColumnMeta[] columns = {
        DataTableColumnMeta.builder().name("FMTNAME").label("Format name").type(DataValueType.STRING)
            .nativeType("TEXT").index(0).length(aMaxName).build(),
        DataTableColumnMeta.builder().name("TYPE").label("Type (C=character, N=numeric)").type(DataValueType.STRING)
            .nativeType("TEXT").index(1).length(1).build(),
        DataTableColumnMeta.builder().name("START").label("Code (key)").type(DataValueType.STRING).nativeType("TEXT")
            .index(2).length(aMaxStart).build(),
        DataTableColumnMeta.builder().name("LABEL").label("Decoded label (value)").type(DataValueType.STRING)
            .nativeType("TEXT").index(3).length(aMaxLabel).build(),
    };
    // Column names are looked up case-insensitively.
    return DataTableMeta.builder().name(TABLE_NAME).columns(columns)
        .rowCount(aRowCount).totalRowCount(aRowCount).columnNameCaseSensitive(false).build();
  }

}
