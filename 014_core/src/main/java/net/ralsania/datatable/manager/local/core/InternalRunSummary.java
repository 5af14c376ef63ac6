package net.ralsania.datatable.manager.local.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.report.ReportAssembler;
import net.ralsania.corej.core.run.DatasetExecutionSummary;
import net.ralsania.corej.core.run.StudyValidationResult;
import net.ralsania.corej.define.conformance.engine.DefineConformanceReport;
import net.ralsania.corej.define.conformance.report.ExecutionStatus;
import net.ralsania.corej.define.conformance.report.RuleExecution;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.report.ConformanceRunInfo;
import net.ralsania.datatable.impl.report.ReportSummarySupport;
import net.ralsania.datatable.report.ReportProperty;
import net.ralsania.datatable.report.RuleRunStatus;
import net.ralsania.datatable.report.ValidationDatasetEntry;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationRuleEntry;
import net.ralsania.datatable.report.ValidationRunInfo;
import net.ralsania.datatable.report.ValidationRunSummary;

import org.jspecify.annotations.Nullable;

/**
 * Builds the {@link ValidationRunSummary} of coreJ's own runs: run information, per-rule entries
 * and per-dataset entries.
 *
 * <ul>
 * <li>Finding counts per rule and per domain come from {@link ReportSummarySupport}, computed on
 * the report's members, so the summary agrees with the members' findings.</li>
 * <li>The run information is read back from a scratch {@link ReportAssembler} fed with the run's
 * conformance data and projected by {@link ConformanceRunInfo}.</li>
 * </ul>
 *
 * Define-XML conformance checks get their summary from {@link #ofDefine}, with one synthetic
 * {@value DefineCheckRunner#DOMAIN} dataset entry.
 */
final class InternalRunSummary {

    /** The run-information source of coreJ's internal runs. */
    static final String SOURCE_CORE = "ralsania.core";

    /** The {@code format} label of a coreJ internal run. */
    static final String FORMAT_CORE = "coreJ internal run";

    /** The {@code format} label of a Define-XML conformance check. */
    static final String FORMAT_DEFINE = "coreJ Define-XML conformance check";

    /** The engine name of both coreJ internal runs and Define-XML conformance checks. */
    static final String ENGINE = "coreJ";

    /** The rules-report column holding a rule's coreJ id. */
    private static final String FIELD_CORE_ID = "core_id";

    private InternalRunSummary() {}

    /**
     * Returns a copy of the result's report with its run summary filled in.
     *
     * @param aResult
     *            the validation result
     *
     * @return the report carrying the summary
     */
    static ValidationReport attach(StudyValidationResult aResult) {

        // Only the summary changes; every other report field comes through the builder copy.
        return aResult.report().toBuilder().summary(of(aResult)).build();
    }

    /**
     * Builds the run summary of a validation result.
     *
     * @param aResult
     *            the validation result; its report, rules, rules report, execution summaries,
     *            datasets and conformance data feed the summary
     *
     * @return the run summary
     */
    static ValidationRunSummary of(StudyValidationResult aResult) {

        ValidationReport report = aResult.report();
        Map<String, ReportSummarySupport.RuleTally> tally = ReportSummarySupport.tally(report);

        // Rules lacking an effective id or a description are left out. A later rule with the same
        // id overwrites the earlier description.
        Map<String, @Nullable String> descriptions = new HashMap<>();
        for(Rule rule : aResult.rules()) {
            String id = rule.effectiveId();
            if(id != null && rule.getDescription() != null) {
                descriptions.put(id, rule.getDescription());
            }
        }

        // One entry per rules-report row with a core_id; cell values are interned since the same
        // ids and statuses repeat across rows.
        List<ValidationRuleEntry> rules = new ArrayList<>();
        boolean anySeverity = false;
        // Rows without a core_id are skipped. Two rows with the same id produce two entries
        // sharing one tally.
        for(Map<String, Object> row : aResult.rulesReport()) {
            String id = str(row.get(FIELD_CORE_ID));
            if(id == null) {
                continue;
            }
            String severity = str(row.get("severity"));
            // The severity capability is advertised only when at least one row carried a severity.
            anySeverity |= severity != null;
            String rawStatus = str(row.get("status"));
            // A rule with no tally gets zero findings, no datasets and no error message.
            ReportSummarySupport.RuleTally t = tally.get(id);
            rules.add(ValidationRuleEntry.builder().ruleId(id)
                    .version(str(row.get("version")))
                    .status(RuleRunStatus.fromRaw(rawStatus)).rawStatus(rawStatus)
                    .message(str(row.get("message"))).description(descriptions.get(id))
                    .severity(severity)
                    .cdiscRuleIds(blankToNull(str(row.get("cdisc_rule_id"))))
                    .fdaRuleIds(blankToNull(str(row.get("fda_rule_id"))))
                    .pmdaRuleIds(blankToNull(str(row.get("pmda_rule_id"))))
                    .findingCount(t != null ? t.findings() : 0)
                    .datasets(t != null ? t.datasets() : List.of())
                    .executedCount(count(row.get("executed")))
                    .skippedCount(count(row.get("skipped")))
                    .erroredCount(count(row.get("errored")))
                    .errorMessage(t != null ? t.errorMessage() : null)
                    .runtimeMillis(longOf(row.get("runtime_ms"))).build());
        }

        // One entry per validated dataset, joined with the first execution summary of its domain;
        // -1 marks an unknown value.
        Map<String, Integer> perDomain = ReportSummarySupport.findingsPerDomain(report);
        Map<String, DatasetExecutionSummary> summaries = new HashMap<>();
        for(DatasetExecutionSummary s : aResult.executionSummaries()) {
            // putIfAbsent keeps the first summary seen for each domain; later ones for that domain
            // are ignored.
            summaries.putIfAbsent(s.domain(), s);
        }
        List<ValidationDatasetEntry> datasets = new ArrayList<>();
        for(ReportAssembler.DatasetInfo d : aResult.datasets()) {
            DatasetExecutionSummary s = summaries.get(d.domain());
            // Missing record and column counts become -1, but a domain without findings gets 0
            // rather than -1.
            datasets.add(ValidationDatasetEntry.builder().domain(d.domain()).fileName(d.filename())
                    .label(d.label()).path(d.path()).modified(d.modificationDate())
                    .sizeKb(d.sizeKb()).records(d.length() != null ? d.length() : -1L)
                    .columns(d.columns() != null ? d.columns() : -1L)
                    .runtimeMillis(s != null ? s.runtimeMillis() : -1)
                    .findingCount(perDomain.getOrDefault(d.domain(), 0))
                    .rulesExecuted(s != null ? s.rulesExecuted() : -1)
                    .rulesTotal(s != null ? s.rulesTotal() : -1)
                    .errorCount(s != null ? s.errors().size() : -1).build());
        }

        // This is a mutable copy because the severity capability may be appended below.
        List<String> capabilities = new ArrayList<>(List.of("REPORTS_RUN_INFO", "REPORTS_RULES",
                "RULE_UNIVERSE_COMPLETE", "REPORTS_SKIPS", "REPORTS_ERRORS",
                "REPORTS_EXECUTION_COUNTS", "REPORTS_DATASETS"));
        if(anySeverity) {
            capabilities.add("REPORTS_RULE_SEVERITY");
        }
        // Read the run facts back through a scratch ReportAssembler fed with the run's conformance
        // data.
        Map<String, @Nullable Object> conformance = new ReportAssembler().report(ValidationReport.builder().build())
                .conformance(aResult.conformance()).sections().conformanceDetails();
        ValidationRunInfo info = ConformanceRunInfo.of(conformance, SOURCE_CORE, FORMAT_CORE,
                ENGINE, List.of());

        return ValidationRunSummary.builder().runInfo(info).rules(rules).datasets(datasets)
                .capabilities(capabilities).build();
    }

    /**
     * Builds the run summary of a Define-XML conformance run: the synthetic
     * {@value DefineCheckRunner#DOMAIN} entry is the one validated dataset, statuses are normalized
     * onto {@link RuleRunStatus} (a non-executed rule is {@link RuleRunStatus#SKIPPED}, an executed
     * one {@link RuleRunStatus#FINDINGS} or {@link RuleRunStatus#NO_FINDINGS}), and the CT and
     * Library basis lines are carried as run properties.
     *
     * @param aReport
     *            the engine's conformance report
     * @param aDefineFileName
     *            the validated {@code define.xml} file name
     * @param aCtBasis
     *            the CT source description
     * @param aLibraryBasis
     *            the Library coverage description
     *
     * @return the run summary
     */
    static ValidationRunSummary ofDefine(DefineConformanceReport aReport,
            String aDefineFileName, String aCtBasis, String aLibraryBasis) {

        List<ValidationRuleEntry> rules = new ArrayList<>(aReport.executions().size());
        for(RuleExecution e : aReport.executions()) {
            ExecutionStatus status = e.getStatus();
            boolean executed = status == ExecutionStatus.EXECUTED;
            // NOT_APPLICABLE_VERSION and every missing-input status all map to SKIPPED. rawStatus
            // keeps the engine's enum name to tell them apart.
            RuleRunStatus normalised = !executed ? RuleRunStatus.SKIPPED
                    : e.getFindingCount() > 0 ? RuleRunStatus.FINDINGS : RuleRunStatus.NO_FINDINGS;
            // Only a rule with findings names the DEFINE dataset. The errored count is fixed at 0,
            // and REPORTS_ERRORS is not among the capabilities below.
            rules.add(ValidationRuleEntry.builder().ruleId(e.getRuleId()).status(normalised)
                    .rawStatus(status.name()).findingCount(e.getFindingCount())
                    .datasets(e.getFindingCount() > 0 ? List.of(DefineCheckRunner.DOMAIN) : List.of())
                    .executedCount(executed ? 1 : 0).skippedCount(executed ? 0 : 1)
                    .erroredCount(0)
                    .build());
        }

        // Size, record, column and runtime fields stay unset on this entry. Executed rules are
        // counted by EXECUTED status alone.
        ValidationDatasetEntry define = ValidationDatasetEntry.builder()
                .domain(DefineCheckRunner.DOMAIN).fileName(aDefineFileName)
                .findingCount(aReport.totalFindings()).rulesTotal(aReport.executions().size())
                .rulesExecuted(aReport.executions().stream()
                        .filter(e -> e.getStatus() == ExecutionStatus.EXECUTED).count())
                .build();

        // The CT and Library basis lines travel as the two run properties, in that order.
        ValidationRunInfo info = ValidationRunInfo.builder().source(DefineCheckRunner.SOURCE)
                .format(FORMAT_DEFINE).engineName(ENGINE)
                .generatedAt(String.valueOf(aReport.generatedAt()))
                .defineXmlVersion(aReport.defineVersion())
                .properties(List.of(ReportProperty.of("CT basis", aCtBasis),
                        ReportProperty.of("Library basis", aLibraryBasis)))
                .build();

        return ValidationRunSummary.builder().runInfo(info).rules(rules).datasets(List.of(define))
                .capabilities(
                        List.of("REPORTS_RUN_INFO", "REPORTS_RULES", "RULE_UNIVERSE_COMPLETE",
                                "REPORTS_SKIPS", "REPORTS_EXECUTION_COUNTS", "REPORTS_DATASETS"))
                .build();
    }

    /**
     * Stringifies a cell value and interns it; {@code null} stays {@code null}.
     */
    private static @Nullable String str(@Nullable Object aValue) {

        // Non-string cells are stringified first, so an Integer 5 becomes "5".
        return aValue != null ? CDT.intern(String.valueOf(aValue)) : null;
    }

    /** Blank text becomes {@code null}. */
    private static @Nullable String blankToNull(@Nullable String aValue) {

        return aValue != null && !aValue.isBlank() ? aValue : null;
    }

    /** Counter cell, {@code -1} (unknown) when absent or non-numeric. */
    private static int count(@Nullable Object aValue) {

        // Any Number is accepted and narrowed with intValue, so a Long beyond int range wraps. A
        // numeric string such as "3" gives -1.
        return aValue instanceof Number n ? n.intValue() : -1;
    }

    /** Duration cell in milliseconds, {@code -1} (unknown) when absent or non-numeric. */
    private static long longOf(@Nullable Object aValue) {

        // This follows the same rule as count, widened to long; 12.7 as a Double gives 12.
        return aValue instanceof Number n ? n.longValue() : -1L;
    }
}
