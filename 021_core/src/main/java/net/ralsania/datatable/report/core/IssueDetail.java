package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.report.core.json.InterningStringDeserializer;
import net.ralsania.datatable.report.core.json.ScalarOrStringListDeserializer;

/**
 * One {@code Issue_Details} entry of a CORE report. String fields are deserialized through
 * {@link InterningStringDeserializer}; {@code variables} and {@code values} accept either a
 * scalar or a list of strings.
 */
@Builder(toBuilder = true)
@Value
@AllArgsConstructor
@Jacksonized
public class IssueDetail {
    @JsonProperty("core_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String coreId;
    @JsonProperty("message")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String message;
    @JsonProperty("executability")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String executability;
    @JsonProperty("dataset")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String dataset;
    @JsonProperty("USUBJID")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String usubjid;
    /**
     * Boxed so a missing row stays null rather than becoming 0.
     */
    @JsonProperty("row")
    Integer row;
    @JsonProperty("SEQ")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String seq;
    /**
     * A scalar in the JSON still arrives here as a List, so readers handle one shape.
     */
    @JsonProperty("variables")
    @JsonDeserialize(using = ScalarOrStringListDeserializer.class)
    List<String> variables;
    @JsonProperty("values")
    @JsonDeserialize(using = ScalarOrStringListDeserializer.class)
    List<String> values;
    @JsonProperty("domain")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String domain;

    /** Zero-based row index, or -1 when the one-based row is missing or not positive. */
    @JsonIgnore
    public int getRowIndex() {
        // One-based report row to zero-based index: row 5 gives 4, while row 0, a negative row or
        // null gives -1. Callers must check for -1 before indexing.
        return (row != null && row >= 1) ? row - 1 : -1;
    }
}
