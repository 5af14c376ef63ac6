/*
 * Checks three builders that turn a ValidationReport into tables. ReportTableBuilder gives one row
 * per finding occurrence, ReportRulesTableBuilder one row per rule, and ReportDatasetsTableBuilder
 * one row per report member. REPORT has three members: AE with a two-row finding and an engine
 * error, and DM and a second AE file, each with a rowless finding. It also holds skipped-rule
 * entries, some repeated. The last test adds a run summary to show which values then come from the
 * summary and which still come from findings. Cells are compared through strings, so missing
 * values match the text NA.
 */
package net.ralsania.datatable.impl.report;

import static net.ralsania.datatable.impl.Tables.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.RowFindingSlab;
import net.ralsania.datatable.report.RuleRunStatus;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationDatasetEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationFindingLocation;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;
import net.ralsania.datatable.report.ValidationRuleEntry;
import net.ralsania.datatable.report.ValidationRunSummary;

import org.junit.jupiter.api.Test;

class ReportTableBuildersTest {

	/**
	 * The text a missing cell yields through strings.
	 */
	static final String NA = "NA";
	/**
	 * The slab is three values wide, one per variable. Its rows sit at source rows 4 and 9, and
	 * null stands for no value.
	 */
	static final ValidationFinding ROWS = ValidationFinding.builder().source("CORE").ruleId("R1").kind(FindingKind.RULE_VIOLATION).severity(Severity.ERROR)
		.message("bad").variableNames(List.of("USUBJID", "AESEQ", "AETERM"))
		.rows(RowFindingSlab.builder(3).addRow(4, new String[] { "S-1", "7", null }).addRow(9, new String[] { "S-2", null, null }).build())
		// group-keyed without USUBJID among the keys: USUBJID is a hidden anchor
		.location(ValidationFindingLocation.builder().keySource("GROUP").keyVariableNames(List.of("STUDYID")).variableNames(List.of("X")).build()).build();
	/**
	 * Has no severity or source, and later shows as NA in those columns.
	 */
	static final ValidationFinding ENGINE = ValidationFinding.builder().ruleId("R2").kind(FindingKind.ENGINE_ERROR).message("boom").build();
	/**
	 * The same rowless finding is placed in two members and counts once in each.
	 */
	static final ValidationFinding ROWLESS = ValidationFinding.builder().ruleId("R1").kind(FindingKind.RULE_VIOLATION).build();
	/**
	 * R1 is skipped twice for "no data" and once for "other"; the rules table lists each reason
	 * once.
	 */
	static final ValidationReport REPORT = ValidationReport.builder()
		.members(List.of(member("AE", "ae.xpt", ROWS, ENGINE), member("DM", "dm.xpt", ROWLESS), member("AE", "ae2.xpt", ROWLESS)))
		.skippedRules(List.of(skipped("R1", "no data"), skipped("R1", "no data"), skipped("R1", "other"), skipped("R2", "x"))).build();

	static ValidationReportMember member(String aDomain, String aFile, ValidationFinding... aFindings) {
		return ValidationReportMember.builder().domain(aDomain).fileName(aFile).findings(List.of(aFindings)).build();
	}

	static SkippedRuleEntry skipped(String aRule, String aReason) {
		return SkippedRuleEntry.builder().coreId(aRule).reason(aReason).build();
	}

	@Test
	void findingsTableHasARowPerOccurrence() {
		// The second argument is placed in parentheses after "Report".
		ReportTable t = ReportTableBuilder.build(REPORT, "run");
		assertEquals("Report(run)", t.getMetaData().getName());
		// ROWS becomes two rows. USUBJID is left out of "variables" as the anchor. Row 4's values
		// print as "7, " with null as empty; row 9 has only nulls outside the anchor, giving NA.
		// Rowless findings get row_index -1, and _finding_id counts 1 to 5 across all members.
		assertEquals(List.of(row("AE", "R1", "Error", "rule_violation", 4L, "X", "AESEQ, AETERM", "7, ", 1L), row("AE", "R1", "Error", "rule_violation", 9L, "X", "AESEQ, AETERM", NA, 2L),
			row("AE", "R2", NA, "engine_error", -1L, NA, NA, NA, 3L), row("DM", "R1", NA, "rule_violation", -1L, NA, NA, NA, 4L),
			row("AE", "R1", NA, "rule_violation", -1L, NA, NA, NA, 5L)),
			strings(rows(t, "domain", "ruleId", "severity", "kind", "row_index", "location_variables", "variables", "values", "_finding_id")));
		// A null report yields an empty table rather than an error.
		assertEquals(0, ReportTableBuilder.build(null, " ").getRowCount());
	}

	@Test
	void rulesAndDatasetsFromFindings() {
		IDataTable r = ReportRulesTableBuilder.build(REPORT, null);
		// With a null name the title is plain "Rules". R1 gets four findings: the two ROWS rows
		// and two rowless ones.
		assertEquals("Rules", r.getMetaData().getName());
		// R1: two rows plus two rowless findings; the engine error counts as an error, not a finding
		assertEquals(List.of(row("R1", "FINDINGS", 4L, "AE, DM", "no data; other", NA), row("R2", "ERROR", 0L, "", "x", "boom")),
			strings(rows(r, "rule_id", "status", "findings", "datasets", "skip_reasons", "error")));
		// Each AE member shows 3: the two rows of ROWS plus the rowless finding of ae2.xpt. The
		// engine error is not counted.
		IDataTable d = ReportDatasetsTableBuilder.build(REPORT, "x");
		assertEquals("Data sets(x)", d.getMetaData().getName());
		// members sharing a domain add up
		assertEquals(List.of(row("AE", "ae.xpt", 3L, NA), row("DM", "dm.xpt", 1L, NA), row("AE", "ae2.xpt", 3L, NA)),
			strings(rows(d, "domain", "fileName", "findings", "records")));
		// A null report and a null name give an empty table.
		assertEquals(0, ReportDatasetsTableBuilder.build(null, null).getRowCount());
	}

	@Test
	void summaryEntriesWinAndGapsComeFromFindings() {
		// toBuilder keeps the members and skipped rules and only adds the summary.
		ValidationReport rep = REPORT.toBuilder().summary(ValidationRunSummary.builder()
			.rules(List.of(ValidationRuleEntry.builder().ruleId("R1").status(RuleRunStatus.NO_FINDINGS).executedCount(3).findingCount(0).build(),
				ValidationRuleEntry.builder().ruleId("R9").build()))
			.datasets(List.of(ValidationDatasetEntry.builder().domain("AE").records(10).sizeKb(1.5).findingCount(0).build(), ValidationDatasetEntry.builder().domain("LB").build(),
				ValidationDatasetEntry.builder().domain("DM").build()))
			.build()).build();
		// R1's status and count of 0 come from the summary even though findings exist, while its
		// datasets still come from findings. R9 exists only in the summary, so it gets UNKNOWN and
		// no executed count. R2 does not appear.
		assertEquals(List.of(row("R1", "NO_FINDINGS", 0L, "AE, DM", 3L), row("R9", "UNKNOWN", 0L, "", NA)),
			strings(rows(ReportRulesTableBuilder.build(rep, "y"), "rule_id", "status", "findings", "datasets", "executed")));
		// With a summary, rows follow the summary's data sets. AE takes the summary's 0, 10 and
		// 1.5. LB has nothing. DM's 1 finding is counted from findings because its summary entry
		// gives none.
		assertEquals(List.of(row("AE", 0L, 10L, 1.5), row("LB", NA, NA, NA), row("DM", 1L, NA, NA)),
			strings(rows(ReportDatasetsTableBuilder.build(rep, "y"), "domain", "findings", "records", "size_kb")));
	}

	/** Missing values by their text, numbers as they are. */
	static List<List<Object>> strings(List<List<Object>> aRows) {
		// Numbers stay as Number so 4L still equals 4L. Everything else, null included, goes
		// through String.valueOf.
		return aRows.stream().map(r -> r.stream().map(v -> v instanceof Number ? v : String.valueOf(v)).toList()).toList();
	}
}
