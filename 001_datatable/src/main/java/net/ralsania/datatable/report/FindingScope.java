package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a finding applies to: data records, variables (columns) or a whole dataset.
 */
public enum FindingScope {
    RECORD("record"),
    VARIABLE("variable"),
    DATASET("dataset");

    private final String jsonValue;

    FindingScope(final String aJsonValue) {
        this.jsonValue = aJsonValue;
    }

    @JsonValue
    public String getJsonValue() {
        return jsonValue;
    }
}
