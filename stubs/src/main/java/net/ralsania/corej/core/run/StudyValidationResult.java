// Stand-in replacement of the maker's library net.ralsania.corej for this project (only what the project calls).
package net.ralsania.corej.core.run;

import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.report.ReportAssembler;
import net.ralsania.datatable.report.ValidationReport;

import org.jspecify.annotations.Nullable;

/**
 * What one CORE run gives: the report, the rules it ran, one rules-report row per rule (keys {@code core_id, version,
 * status, severity, message, executed, skipped, errored, runtime_ms}), per-dataset execution data and the conformance
 * details ({@code Report_Generation}, {@code Standard}, ...).
 */
public record StudyValidationResult(ValidationReport report, List<Rule> rules, List<Map<String, Object>> rulesReport,
		List<DatasetExecutionSummary> executionSummaries, List<ReportAssembler.DatasetInfo> datasets,
		Map<String, @Nullable Object> conformance) {
}
