/*
 * Immutable record of one dataset file, written to JSON with snake_case keys and read back through
 * its Lombok builder, which toBuilder also exposes for copying with changes.
 */
package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor
@Builder(toBuilder = true)
@JsonDeserialize(builder = DatasetDetail.DatasetDetailBuilder.class)
public class DatasetDetail {
    @JsonProperty("filename")
    String filename;

    @JsonProperty("label")
    String label;

    @JsonProperty("path")
    String path;

    @JsonProperty("modification_date")
    String modificationDate;

    @JsonProperty("size_kb")
    Double sizeKb;

    @JsonProperty("length")
    Integer length;

    /**
     * This and the two optional fields below are left out of the JSON when null, not written as
     * null.
     */
    @JsonProperty("domain")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable String domain;

    @JsonProperty("columns")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Integer columns;

    @JsonProperty("runtime_ms")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable Long runtimeMs;

    /**
     * Lombok's builder setters use the bare field names, so an empty prefix lets Jackson find them
     * instead of expecting withX methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class DatasetDetailBuilder {
    }
}
