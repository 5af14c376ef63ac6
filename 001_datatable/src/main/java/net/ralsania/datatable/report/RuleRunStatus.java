/*
 * Maps status text onto five run states in two ways. fromJson and toJson round-trip the exact
 * constant names through Jackson, while fromRaw also accepts aliases; both return UNKNOWN instead
 * of throwing.
 */
package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Canonical run status of a rule; raw status strings are mapped onto it by {@link #fromRaw(String)}.
 */
public enum RuleRunStatus {
    FINDINGS,
    NO_FINDINGS,
    SKIPPED,
    ERROR,
    /** Fallback for null, blank or unrecognised status strings. */
    UNKNOWN;

    @JsonCreator
    public static RuleRunStatus fromJson(@Nullable String name) {
        if (name == null) {
            return UNKNOWN;
        }
        // Matching ignores case but not whitespace, so "findings" gives FINDINGS while " FINDINGS
        // " gives UNKNOWN.
        for (RuleRunStatus status : values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }

    @JsonValue
    public String toJson() {
        return name();
    }

    public static RuleRunStatus fromRaw(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        // Trimming and upper-casing with Locale.ROOT make " executed " match EXECUTED and give
        // NO_FINDINGS, whatever the default locale's case rules.
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
        case "SUCCESS", "EXECUTED", "NO_FINDINGS" -> NO_FINDINGS;
        case "ISSUE_REPORTED", "FINDINGS" -> FINDINGS;
        case "SKIPPED" -> SKIPPED;
        case "EXECUTION_ERROR", "ERROR" -> ERROR;
        default -> UNKNOWN;
        };
    }
}
