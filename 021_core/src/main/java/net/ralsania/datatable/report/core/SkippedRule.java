package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.report.core.json.InterningStringDeserializer;

import org.jspecify.annotations.Nullable;

/**
 * One {@code Skipped_Rules} row of a coreJ report: a rule not run on a data set, and why.
 */
@Value
@Builder
@Jacksonized
public class SkippedRule {
    @JsonProperty("core_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String coreId;
    @JsonProperty("dataset")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    @Nullable String dataset;
    @JsonProperty("reason")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String reason;
}
