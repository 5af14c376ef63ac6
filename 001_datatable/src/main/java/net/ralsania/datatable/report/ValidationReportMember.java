package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The findings a validation report holds for one dataset (member), named by its domain and file.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationReportMember.ValidationReportMemberBuilder.class)
public class ValidationReportMember {

    @Nullable String domain;
    @Nullable String fileName;
    @Nullable List<ValidationFinding> findings;

    /** Returns the findings, or an empty list when none were set. */
    public List<ValidationFinding> getFindings() {
        return findings == null ? Collections.emptyList() : Collections.unmodifiableList(findings);
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationReportMemberBuilder {
    }
}
