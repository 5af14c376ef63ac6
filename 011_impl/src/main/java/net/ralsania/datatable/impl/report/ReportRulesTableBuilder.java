/*
 * Builds the "Rules" table, one row per rule, stored column by column. Rows come from the
 * summary's rule entries or, if there are none, from entries derived from findings. Each row's
 * finding count, datasets and error message fall back to the per-rule tally only when the entry
 * lacks them. Skip reasons are looked up per rule id in the report's skipped-rule list. The
 * columns are then completed and given the metadata from `meta`.
 */
package net.ralsania.datatable.impl.report;

import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.report.RuleRunStatus;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationRuleEntry;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.ListCellEncoding;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Builds the <b>Rules</b> explorer {@link IDataTable}, one row per CORE rule. Rows come from the report summary's rule
 * entries when present; otherwise they are derived from the aggregated {@code findings}. {@code skip_reasons} joins the
 * rule's skipped-rule reasons.
 */
public final class ReportRulesTableBuilder {

  /**
   * NAMES, LABELS and TYPES are parallel arrays indexed by column; the add sequence in `build`
   * must follow the same order.
   */
  private static final String[] NAMES = {"rule_id", "status", "status_reported", "severity", "category", "message", "description",
    "cdisc_rule_id", "fda_rule_id", "pmda_rule_id", "other_rule_id", "findings", "datasets", "executed", "skipped", "errored",
    "skip_reasons", "error", "runtime_ms", "version"};
  private static final String[] LABELS = {"Rule Id", "Status", "Status (reported)", "Severity", "Category", "Message", "Description",
    "CDISC Ids", "FDA Ids", "PMDA Ids", "Other Ids", "Findings", "Data sets", "Executed", "Skipped", "Errored", "Skip reasons", "Error",
    "Runtime (ms)", "Version"};
  private static final DataValueType[] TYPES = {DataValueType.STRING, DataValueType.STRING, DataValueType.STRING, DataValueType.STRING,
    DataValueType.STRING, DataValueType.STRING, DataValueType.STRING, DataValueType.STRING, DataValueType.STRING, DataValueType.STRING,
    DataValueType.STRING, DataValueType.LONG, DataValueType.STRING, DataValueType.LONG, DataValueType.LONG, DataValueType.LONG,
    DataValueType.STRING, DataValueType.STRING, DataValueType.LONG, DataValueType.STRING};
  /** Column count of the rules {@link IDataTable}. */
  public static final int COLUMN_COUNT = NAMES.length;

  private ReportRulesTableBuilder() {
  }

  public static IDataTable build(@Nullable ValidationReport aReport, @Nullable String aTableName) {
    List<ValidationRuleEntry> entries = (aReport != null) ? aReport.getSummary().getRules() : List.of();
    // A null report also reaches this branch; the derived list is then empty, giving a table with
    // columns and no rows.
    if (entries.isEmpty()) {
      entries = ReportSummarySupport.entriesFromFindings(aReport);
    }
    // The tally is computed even when the entries were derived from it, so both always agree on
    // rule ids.
    Map<String, ReportSummarySupport.RuleTally> tally = ReportSummarySupport.tally(aReport);
    List<SkippedRuleEntry> skipped = (aReport != null) ? aReport.getSkippedRules() : List.of();

    CachedDataTableColumn[] cols = new CachedDataTableColumn[COLUMN_COUNT];
    for (int i = 0; i < COLUMN_COUNT; i++) {
      cols[i] = new CachedDataTableColumn(i, TYPES[i]);
      cols[i].setExpectedSize(entries.size());
    }
    for (ValidationRuleEntry e : entries) {
      ReportSummarySupport.RuleTally t = tally.get(e.getRuleId());
      // Unlike the dataset table, a rule with no count and no tally shows 0, not NA.
      int findings = (e.getFindingCount() >= 0) ? e.getFindingCount() : ((t != null) ? t.findings() : 0);
      // An empty dataset list on the entry is treated as unknown and replaced by the tally's
      // domains in first-seen order.
      List<String> datasets = !e.getDatasets().isEmpty() ? e.getDatasets() : ((t != null) ? t.datasets() : List.of());
      // The tally's message is the first engine-error message recorded for the rule, or null,
      // which `text` turns into NA.
      String error = (e.getErrorMessage() != null) ? e.getErrorMessage() : ((t != null) ? t.errorMessage() : null);
      RuleRunStatus status = e.getStatus();

      int c = 0;
      cols[c++].addElement(text(e.getRuleId()));
      // The normalised status is written by name, while the next column keeps the source's raw
      // status text.
      cols[c++].addElement(status.name());
      cols[c++].addElement(text(e.getRawStatus()));
      cols[c++].addElement(text(e.getSeverity()));
      cols[c++].addElement(text(e.getCategory()));
      cols[c++].addElement(text(e.getMessage()));
      cols[c++].addElement(text(e.getDescription()));
      cols[c++].addElement(text(e.getCdiscRuleIds()));
      cols[c++].addElement(text(e.getFdaRuleIds()));
      cols[c++].addElement(text(e.getPmdaRuleIds()));
      cols[c++].addElement(text(e.getOtherRuleIds()));
      addCount(cols[c++], findings);
      // The dataset list is encoded into one string cell by ListCellEncoding.join.
      cols[c++].addElement(ListCellEncoding.join(datasets));
      addCount(cols[c++], e.getExecutedCount());
      addCount(cols[c++], e.getSkippedCount());
      addCount(cols[c++], e.getErroredCount());
      // Reasons matching this rule id are deduplicated and joined with "; "; a rule with none gets
      // an empty string, not NA.
      cols[c++].addElement(String.join("; ", ReportSummarySupport.skipReasonsOf(skipped, e.getRuleId())));
      cols[c++].addElement(text(error));
      addCount(cols[c++], e.getRuntimeMillis());
      // Final column, index 19, so `c` is not incremented.
      cols[c].addElement(text(e.getVersion()));
    }
    for (CachedDataTableColumn col : cols) {
      // Each column is completed with the same row count after all rows are added.
      col.complete(entries.size());
    }
    return new ColumnCachedDataTable(meta(aTableName, entries.size()), cols);
  }

  private static Object text(@Nullable String aValue) {
    return (aValue != null) ? aValue : MissingValue.NA;
  }

  /**
   * Negative means unknown and becomes NA; zero is kept as a real count.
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
    // A blank name counts as absent; "AE" gives "Rules(AE)".
    String name = ((aTableName != null) && !aTableName.isBlank()) ? "Rules(" + aTableName + ")" : "Rules";
    return DataTableMeta.builder().name(name).label(name).columns(columns).rowCount(aRowCount).totalRowCount(aRowCount)
        .columnNameCaseSensitive(false).build();
  }

}
