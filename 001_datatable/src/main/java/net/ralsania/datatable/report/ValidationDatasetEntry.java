package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One validated dataset in a run summary. Every count and the runtime are {@code -1} when unknown;
 * an unknown size is {@code null}.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationDatasetEntry.ValidationDatasetEntryBuilder.class)
public class ValidationDatasetEntry {

    @Nullable String domain;
    @Nullable String fileName;
    @Nullable String label;
    @Nullable String datasetClass;
    @Nullable String path;
    @Nullable String modified;
    @Nullable Double sizeKb;
    @Builder.Default long records = -1L;
    @Builder.Default long columns = -1L;
    @Builder.Default long findingCount = -1L;
    @Builder.Default long rulesExecuted = -1L;
    @Builder.Default long rulesTotal = -1L;
    @Builder.Default long errorCount = -1L;
    @Builder.Default long rejects = -1L;
    @Builder.Default long runtimeMillis = -1L;

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationDatasetEntryBuilder {
    }
}
