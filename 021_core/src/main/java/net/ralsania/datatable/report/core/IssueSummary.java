package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.report.core.json.InterningStringDeserializer;

import org.jspecify.annotations.Nullable;

/**
 * One {@code Issue_Summary} row of a CORE report: the issue count of a rule on a data set
 * ({@code dataset}/{@code domain} may be comma lists).
 */
@Value
@Builder
@Jacksonized
public class IssueSummary {
    @JsonProperty("dataset")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String dataset;
    @JsonProperty("core_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String coreId;
    @JsonProperty("message")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String message;
    @JsonProperty("issues")
    Integer issues;
    @JsonProperty("domain")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    @Nullable String domain;
}
