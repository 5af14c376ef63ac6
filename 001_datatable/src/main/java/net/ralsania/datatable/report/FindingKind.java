package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * What a finding is: a rule violation in the data, an engine error (the rule failed to run), or a
 * warning about the library/basis a check used.
 */
public enum FindingKind {
    RULE_VIOLATION("rule_violation"),
    ENGINE_ERROR("engine_error"),
    LIBRARY_WARNING("library_warning");

    private final String jsonValue;

    FindingKind(final String aJsonValue) {
        this.jsonValue = aJsonValue;
    }

    @JsonValue
    public String getJsonValue() {
        return jsonValue;
    }
}
