package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.jspecify.annotations.Nullable;

/**
 * Severity of a finding, strictest first. The JSON value is the word the reports and the severity
 * threshold choices use ("Reject", "Error", "Warning", "Info").
 */
public enum Severity {
    REJECT("Reject"),
    ERROR("Error"),
    WARNING("Warning"),
    INFO("Info");

    private final String jsonValue;

    Severity(final String aJsonValue) {
        this.jsonValue = aJsonValue;
    }

    @JsonValue
    public String getJsonValue() {
        return jsonValue;
    }

    /**
     * The severity named by {@code aValue}, matched against the JSON value or the constant name
     * ignoring case; Pinnacle 21's lowest level "Notice" reads as {@link #INFO}. Unknown words give
     * {@code null}.
     */
    @JsonCreator
    public static @Nullable Severity fromJson(final String aValue) {
        for (Severity s : values()) {
            if (s.jsonValue.equalsIgnoreCase(aValue) || s.name().equalsIgnoreCase(aValue)) {
                return s;
            }
        }
        return "Notice".equalsIgnoreCase(aValue) ? INFO : null;
    }

    /** Like {@link #fromJson(String)} after trimming; a null or blank value gives {@code null}. */
    public static @Nullable Severity parseOrNull(final @Nullable String aValue) {
        return (aValue == null || aValue.isBlank()) ? null : fromJson(aValue.trim());
    }
}
