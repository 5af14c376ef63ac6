package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The findings attached to one library member, as far as loading the member's table needs them:
 * the indices of the rows that have findings.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = MemberFindingReport.MemberFindingReportBuilder.class)
public class MemberFindingReport {

    long @Nullable [] rowsWithFindings;

    /** Returns the row indices with findings, or an empty array when none were set. */
    public long[] getRowsWithFindings() {
        return rowsWithFindings == null ? new long[0] : rowsWithFindings.clone();
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class MemberFindingReportBuilder {
    }
}
