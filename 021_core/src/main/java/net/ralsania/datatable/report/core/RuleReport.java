/*
 * Holds one Rules_Report row of a CORE report as an immutable value built by Jackson through the
 * Lombok builder. Each text field passes through InterningStringDeserializer, so repeated ids,
 * messages and statuses can share one String instance within a parse. The counts and the runtime
 * are boxed and nullable, so a missing key stays null instead of turning into zero.
 */
package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import net.ralsania.datatable.report.core.json.InterningStringDeserializer;

import org.jspecify.annotations.Nullable;

/**
 * One {@code Rules_Report} row of a CORE report. The counts and the runtime are only in coreJ
 * reports and stay null otherwise.
 */
@Value
@Builder
@Jacksonized
public class RuleReport {
    /**
     * The rule id links this row to the issue rows that carry the same core_id.
     */
    @JsonProperty("core_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String coreId;
    @JsonProperty("version")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String version;
    @JsonProperty("cdisc_rule_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String cdiscRuleId;
    /**
     * Empty in the v1 test, and read as "", not null.
     */
    @JsonProperty("fda_rule_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String fdaRuleId;
    @JsonProperty("pmda_rule_id")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    @Nullable String pmdaRuleId;
    @JsonProperty("message")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String message;
    /**
     * Raw report status. In the v1 test ISSUE_REPORTED shows as FINDINGS in the rules part, and
     * SKIPPED stays SKIPPED.
     */
    @JsonProperty("status")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    String status;
    @JsonProperty("severity")
    @JsonDeserialize(using = InterningStringDeserializer.class)
    @Nullable String severity;
    /**
     * Boxed, so a report without the key is told apart from a count of 0.
     */
    @JsonProperty("executed")
    @Nullable Integer executed;
    @JsonProperty("skipped")
    @Nullable Integer skipped;
    @JsonProperty("errored")
    @Nullable Integer errored;
    /**
     * Milliseconds, held as a Long.
     */
    @JsonProperty("runtime_ms")
    @Nullable Long runtimeMs;
}
