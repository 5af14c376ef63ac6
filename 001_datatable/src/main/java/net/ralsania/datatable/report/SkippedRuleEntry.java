package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A rule the run skipped on one dataset, with the reason given.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = SkippedRuleEntry.SkippedRuleEntryBuilder.class)
public class SkippedRuleEntry {

    @Nullable String coreId;
    @Nullable String dataset;
    @Nullable String reason;

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class SkippedRuleEntryBuilder {
    }
}
