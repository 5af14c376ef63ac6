package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A parsed validation report: the findings grouped per member (dataset), the rules the run
 * skipped, and the run summary.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationReport.ValidationReportBuilder.class)
public class ValidationReport {

    @Nullable List<ValidationReportMember> members;
    @Nullable List<SkippedRuleEntry> skippedRules;
    @Nullable ValidationRunSummary summary;

    /** Returns the members, or an empty list when none were set. */
    public List<ValidationReportMember> getMembers() {
        return members == null ? Collections.emptyList() : Collections.unmodifiableList(members);
    }

    /** Returns the skipped rules, or an empty list when none were set. */
    public List<SkippedRuleEntry> getSkippedRules() {
        return skippedRules == null ? Collections.emptyList() : Collections.unmodifiableList(skippedRules);
    }

    /** Returns the run summary, or {@link ValidationRunSummary#EMPTY} when none was set. */
    public ValidationRunSummary getSummary() {
        return summary == null ? ValidationRunSummary.EMPTY : summary;
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationReportBuilder {
    }
}
