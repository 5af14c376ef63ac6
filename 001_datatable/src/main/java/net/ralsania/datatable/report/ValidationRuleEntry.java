package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One rule's result in a validation run. Counts and the runtime are {@code -1} when the report
 * does not state them; an unset status reads as {@link RuleRunStatus#UNKNOWN}.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationRuleEntry.ValidationRuleEntryBuilder.class)
public class ValidationRuleEntry {

    @Nullable String ruleId;
    @Nullable String version;
    @Nullable RuleRunStatus status;
    /** The status as the report states it. */
    @Nullable String rawStatus;
    @Nullable String severity;
    @Nullable String category;
    @Nullable String message;
    @Nullable String description;
    @Nullable String cdiscRuleIds;
    @Nullable String fdaRuleIds;
    @Nullable String pmdaRuleIds;
    @Nullable String otherRuleIds;
    @Builder.Default int findingCount = -1;
    @Nullable List<String> datasets;
    @Builder.Default int executedCount = -1;
    @Builder.Default int skippedCount = -1;
    @Builder.Default int erroredCount = -1;
    @Builder.Default long runtimeMillis = -1L;
    @Nullable String errorMessage;

    /** Returns the status, or {@link RuleRunStatus#UNKNOWN} when none was set. */
    public RuleRunStatus getStatus() {
        return status == null ? RuleRunStatus.UNKNOWN : status;
    }

    /** Returns the datasets the rule found data in, or an empty list when none were set. */
    public List<String> getDatasets() {
        return datasets == null ? Collections.emptyList() : Collections.unmodifiableList(datasets);
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationRuleEntryBuilder {
    }
}
