package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Run-level metadata captured once per validation: the source report and
 * its format, the producing engine, when the run happened, how long it took,
 * the standard that was checked, the CT packages involved, and any limits
 * that were in effect.
 *
 * <p>All fields are nullable.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationRunInfo.ValidationRunInfoBuilder.class)
public class ValidationRunInfo {

    @Nullable String source;
    @Nullable String format;

    @Nullable String engineName;
    @Nullable String engineVersion;

    @Nullable String generatedAt;
    @Nullable String runtimeText;
    /**
     * Both forms of the runtime are stored side by side; neither is derived from the other here.
     */
    @Nullable Double runtimeSeconds;

    @Nullable String standard;
    @Nullable String version;
    @Nullable String subStandard;
    @Nullable List<String> ctPackages;
    @Nullable String defineXmlVersion;
    @Nullable String useCase;

    /**
     * Limits are held as text; nothing here parses them into numbers.
     */
    @Nullable String issueLimitPerRule;
    @Nullable String issueLimitPerDataset;

    @Nullable List<ReportProperty> properties;
    @Nullable List<String> notes;

    /** Returns the CT packages, or an empty list when none were set. */
    public List<String> getCtPackages() {
        // Jackson serializes through these getters, so a null list is written as an empty array
        // and reads back as an empty list, not null. The result is a read-only view over the
        // stored list, not a copy.
        return ctPackages == null ? Collections.emptyList() : Collections.unmodifiableList(ctPackages);
    }

    /** Returns the report properties, or an empty list when none were set. */
    public List<ReportProperty> getProperties() {
        return properties == null ? Collections.emptyList() : Collections.unmodifiableList(properties);
    }

    /** Returns the report-level notes, or an empty list when none were set. */
    public List<String> getNotes() {
        return notes == null ? Collections.emptyList() : Collections.unmodifiableList(notes);
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationRunInfoBuilder {
    }
}
