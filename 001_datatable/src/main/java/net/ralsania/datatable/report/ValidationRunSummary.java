package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The complete parsed content of a validation report: run-level
 * metadata, every rule result, dataset summary, and capability flags.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationRunSummary.ValidationRunSummaryBuilder.class)
public class ValidationRunSummary {

    /**
     * Shared instance with every field null, so isEmpty() is true for it; toBuilder() starts a new
     * builder and leaves this instance unchanged.
     */
    public static final ValidationRunSummary EMPTY = ValidationRunSummary.builder().build();

    @Nullable ValidationRunInfo runInfo;
    @Nullable List<ValidationRuleEntry> rules;
    @Nullable List<ValidationDatasetEntry> datasets;
    @Nullable List<String> capabilities;

    /** Returns the rule results, or an empty list when none were set. */
    public List<ValidationRuleEntry> getRules() {
        return rules == null ? Collections.emptyList() : Collections.unmodifiableList(rules);
    }

    /** Returns the per-dataset summary entries, or an empty list when none were set. */
    public List<ValidationDatasetEntry> getDatasets() {
        return datasets == null ? Collections.emptyList() : Collections.unmodifiableList(datasets);
    }

    /** Returns the capability flags, or an empty list when none were set. */
    public List<String> getCapabilities() {
        return capabilities == null ? Collections.emptyList() : Collections.unmodifiableList(capabilities);
    }

    /** Returns {@code true} if a capability flag with the given name was present. */
    @JsonIgnore
    public boolean has(final String capability) {
        // Reads the raw field, so a missing list answers false without building an empty view;
        // names match by exact equals.
        return capabilities != null && capabilities.contains(capability);
    }

    /** Returns {@code true} when the summary carries no data at all. */
    @JsonIgnore
    public boolean isEmpty() {
        // A run info object counts as data even when all its fields are null, while an explicitly
        // empty list counts the same as an absent one.
        return runInfo == null && getRules().isEmpty() && getDatasets().isEmpty() && getCapabilities().isEmpty();
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationRunSummaryBuilder {
    }
}
