/*
 * Immutable named map for translating simple values, which Jackson builds from JSON through the
 * Lombok builder.
 */
package net.ralsania.datatable.impl.library.dblib.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A value formatting bean containing a map to translate simple values.
 */
@Value
@Builder
@JsonDeserialize(builder = DataBrowserValueFormatBean.DataBrowserValueFormatBeanBuilder.class)
public class DataBrowserValueFormatBean
{
    /**
     * A missing name makes construction throw NullPointerException.
     */
    @NonNull
    private String name;

    /**
     * Optional; it has no null check.
     */
    private String label;

    @NonNull
    private Map<String, String> valueMap;

    /**
     * The empty prefix lets Jackson map JSON keys onto builder methods such as name(...) and
     * valueMap(...).
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class DataBrowserValueFormatBeanBuilder {}
}
