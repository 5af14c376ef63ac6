/*
 * Builds the "Data sets" table, one row per dataset entry, stored column by column. `build`
 * chooses the row source, fills the columns in a fixed order that matches NAMES, LABELS and TYPES,
 * then completes them and attaches the metadata from `meta`. `text` and `addCount` turn null
 * strings and negative counts into MissingValue.NA, so gaps stay visible instead of showing as
 * zero.
 */
package net.ralsania.datatable.impl.report;

import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.report.ValidationDatasetEntry;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Builds the <b>Data sets</b> explorer {@link IDataTable}, one row per evaluated dataset. Rows come from the report
 * summary's dataset entries or, when there are none, from the report's members. The {@code findings} cell prefers the
 * entry's own finding count; otherwise it falls back to counting the domain's findings, and to {@code -1} (shown as
 * missing) when the domain has no findings recorded at all.
 */
public final class ReportDatasetsTableBuilder {

  /**
   * NAMES, LABELS and TYPES are parallel arrays indexed by column; a new column needs an entry in
   * all three and a matching addElement in `build`, in the same position.
   */
  private static final String[] NAMES = {"domain", "fileName", "label", "class", "path", "modified", "records", "columns", "size_kb",
    "findings", "rules_executed", "rules_total", "errors", "rejects", "runtime_ms"};
  private static final String[] LABELS = {"Data set", "File", "Label", "Class", "Path", "Modified", "Records", "Columns", "Size (kb)",
    "Findings", "Rules executed", "Rules total", "Errors", "Rejects", "Runtime (ms)"};
  private static final DataValueType[] TYPES = {DataValueType.STRING, DataValueType.STRING, DataValueType.STRING, DataValueType.STRING,
    DataValueType.STRING, DataValueType.STRING, DataValueType.LONG, DataValueType.LONG, DataValueType.DOUBLE, DataValueType.LONG,
    DataValueType.LONG, DataValueType.LONG, DataValueType.LONG, DataValueType.LONG, DataValueType.LONG};
  /** Column count of the report-datasets {@link IDataTable}. */
  public static final int COLUMN_COUNT = NAMES.length;

  private ReportDatasetsTableBuilder() {
  }

  /**
   * A null report gives an empty table that still has all columns.
   */
  public static IDataTable build(@Nullable ValidationReport aReport, @Nullable String aTableName) {
    List<ValidationDatasetEntry> entries = (aReport != null) ? aReport.getSummary().getDatasets() : List.of();
    // Entries built from members carry only domain and file name, so other cells depend on the
    // builder defaults; their finding counts come from the per-domain totals.
    if (entries.isEmpty() && (aReport != null)) {
      entries = aReport.getMembers().stream().map(ReportDatasetsTableBuilder::fromMember).toList();
    }
    // Per-domain totals sum rows covered by non-error findings, each finding counting at least 1;
    // for example, two AE findings covering 3 rows and 0 rows give AE = 4.
    Map<String, Integer> perDomain = ReportSummarySupport.findingsPerDomain(aReport);

    CachedDataTableColumn[] cols = new CachedDataTableColumn[COLUMN_COUNT];
    for (int i = 0; i < COLUMN_COUNT; i++) {
      cols[i] = new CachedDataTableColumn(i, TYPES[i]);
      // The row count is known ahead of filling, so each column is sized once.
      cols[i].setExpectedSize(entries.size());
    }
    for (ValidationDatasetEntry e : entries) {
      // A negative entry count uses the domain total; a domain with no total gets -1, which
      // addCount stores as NA.
      long findings = (e.getFindingCount() >= 0) ? e.getFindingCount() : perDomain.getOrDefault(e.getDomain(), -1);
      int c = 0;
      // Cells must be added in NAMES order, because `c` alone decides which column receives each
      // value.
      cols[c++].addElement(text(e.getDomain()));
      cols[c++].addElement(text(e.getFileName()));
      cols[c++].addElement(text(e.getLabel()));
      cols[c++].addElement(text(e.getDatasetClass()));
      cols[c++].addElement(text(e.getPath()));
      cols[c++].addElement(text(e.getModified()));
      addCount(cols[c++], e.getRecords());
      addCount(cols[c++], e.getColumns());
      // Size is a nullable double, so it needs its own NA handling; addCount only covers longs.
      Double size = e.getSizeKb();
      if (size == null) {
        cols[c++].addElement(MissingValue.NA);
      } else {
        cols[c++].addElement(size.doubleValue());
      }
      addCount(cols[c++], findings);
      addCount(cols[c++], e.getRulesExecuted());
      addCount(cols[c++], e.getRulesTotal());
      addCount(cols[c++], e.getErrorCount());
      addCount(cols[c++], e.getRejects());
      // Last column, so `c` is not incremented; it reaches index 14, which is COLUMN_COUNT - 1.
      addCount(cols[c], e.getRuntimeMillis());
    }
    for (CachedDataTableColumn col : cols) {
      // Each column is completed with the same row count after every row is added.
      col.complete(entries.size());
    }
    return new ColumnCachedDataTable(meta(aTableName, entries.size()), cols);
  }

  private static ValidationDatasetEntry fromMember(ValidationReportMember aMember) {
    return ValidationDatasetEntry.builder().domain(aMember.getDomain()).fileName(aMember.getFileName()).build();
  }

  /**
   * Missing strings become NA rather than null or an empty string.
   */
  private static Object text(@Nullable String aValue) {
    return (aValue != null) ? aValue : MissingValue.NA;
  }

  /**
   * Any negative value means unknown and is stored as NA; zero stays a real 0.
   */
  private static void addCount(CachedDataTableColumn aColumn, long aValue) {
    if (aValue < 0) {
      aColumn.addElement(MissingValue.NA);
    } else {
      aColumn.addElement(aValue);
    }
  }

  private static DataTableMeta meta(@Nullable String aTableName, long aRowCount) {
    DataTableColumnMeta[] columns = new DataTableColumnMeta[COLUMN_COUNT];
    for (int i = 0; i < COLUMN_COUNT; i++) {
      columns[i] = DataTableColumnMeta.builder().index(i).name(NAMES[i]).label(LABELS[i]).type(TYPES[i]).build();
    }
    // A blank table name is treated as absent; "AE" gives "Data sets(AE)".
    String name = ((aTableName != null) && !aTableName.isBlank()) ? "Data sets(" + aTableName + ")" : "Data sets";
    // Row count and total row count are equal because the table holds every entry.
    return DataTableMeta.builder().name(name).label(name).columns(columns).rowCount(aRowCount).totalRowCount(aRowCount)
        .columnNameCaseSensitive(false).build();
  }

}
