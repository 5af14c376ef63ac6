package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A named run property of a report (key, display label and value).
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ReportProperty.ReportPropertyBuilder.class)
public class ReportProperty {

    @Nullable String key;
    @Nullable String label;
    @Nullable String value;

    /** A property whose label is its key. */
    public static ReportProperty of(final String aKey, final @Nullable String aValue) {
        return ReportProperty.builder().key(aKey).label(aKey).value(aValue).build();
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ReportPropertyBuilder {
    }
}
