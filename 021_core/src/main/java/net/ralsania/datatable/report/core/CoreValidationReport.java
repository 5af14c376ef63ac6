package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

/**
 * Whole CORE validation report: conformance metadata plus detail, summary, dataset and
 * rule lists. Every section is nullable and passes through as {@code null} when absent.
 */
@Builder(toBuilder = true)
@Value
@AllArgsConstructor
@Jacksonized
public class CoreValidationReport {
    /**
     * Jackson builds this through the Lombok builder. Each key must match the report's own section
     * name exactly, so renaming a Java field is harmless, but changing a key leaves that section
     * null.
     */
    @JsonProperty("Conformance_Details")
    @Nullable ConformanceDetails conformanceDetails;
    @JsonProperty("Dataset_Details")
    @Nullable List<DatasetDetail> datasetDetails;
    @JsonProperty("Issue_Summary")
    @Nullable List<IssueSummary> issueSummary;
    @JsonProperty("Issue_Details")
    @Nullable List<IssueDetail> issueDetails;
    @JsonProperty("Rules_Report")
    @Nullable List<RuleReport> rulesReport;
    @JsonProperty("Skipped_Rules")
    @Nullable List<SkippedRule> skippedRules;
    /** Not read from the JSON; set only through the builder. */
    @JsonIgnore
    @Nullable Map<String, @Nullable Object> conformanceProperties;
}
