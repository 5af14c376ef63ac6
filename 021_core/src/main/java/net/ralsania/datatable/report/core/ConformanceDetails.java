/*
 * Holds the Conformance_Details section of a CORE report as an immutable value that Jackson builds
 * through the Lombok builder. Each field is bound to its report key, and every value, counts and
 * limits included, is kept as text. Keys missing from the JSON leave their fields null.
 */
package net.ralsania.datatable.report.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The typed {@code Conformance_Details} section of a CORE report; the JSON names are the report's keys.
 */
@Value
@Builder
@Jacksonized
public class ConformanceDetails {
    @JsonProperty("Report_Generation")
    String reportGeneration;
    @JsonProperty("Total_Runtime")
    String totalRuntime;
    @JsonProperty("CORE_Engine_Version")
    String coreEngineVersion;
    /**
     * Text, not a number, like every field here; in the Excel test it arrives as "100".
     */
    @JsonProperty("Issue_Limit_Per_Rule")
    String issueLimitPerRule;
    @JsonProperty("Issue_Limit_Per_Dataset")
    String issueLimitPerDataset;
    @JsonProperty("Standard")
    String standard;
    @JsonProperty("Version")
    String version;
    /**
     * May hold several comma-separated package names; the v1 test's two names come back as two
     * separate CT packages in the run info.
     */
    @JsonProperty("CT_Version")
    String ctVersion;
    @JsonProperty("Define_XML_Version")
    String defineXmlVersion;
}
