package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The CDISC CORE rule type of the rule behind a finding, i.e. what data the rule is evaluated on.
 * The constant names are the third column of the rule-type index {@code /rules/core-rule-types.tsv};
 * the JSON value is the rule type as CORE rules state it.
 */
public enum FindingRuleType {
    RECORD_DATA("Record Data"),
    DATASET_METADATA_CHECK("Dataset Metadata Check"),
    DATASET_METADATA_CHECK_AGAINST_DEFINE("Dataset Metadata Check against Define XML"),
    DATASET_CONTENTS_CHECK_AGAINST_DEFINE("Dataset Contents Check against Define XML"),
    DATASET_CONTENTS_CHECK_AGAINST_DEFINE_AND_LIBRARY(
            "Dataset Contents Check against Define XML and Library Metadata"),
    DEFINE_ITEM_GROUP_METADATA_CHECK("Define Item Group Metadata Check"),
    DEFINE_ITEM_METADATA_CHECK("Define Item Metadata Check"),
    DEFINE_ITEM_METADATA_CHECK_AGAINST_LIBRARY("Define Item Metadata Check against Library Metadata"),
    DOMAIN_PRESENCE_CHECK("Domain Presence Check"),
    VALUE_LEVEL_METADATA_CHECK_AGAINST_DEFINE("Value Level Metadata Check against Define XML"),
    VALUE_CHECK_AGAINST_DEFINE_XML_VARIABLE("Value Check against Define XML Variable"),
    VALUE_CHECK_AGAINST_DEFINE_XML_VLM("Value Check against Define XML VLM"),
    VALUE_CHECK_WITH_DATASET_METADATA("Value Check with Dataset Metadata"),
    VALUE_CHECK_WITH_VARIABLE_METADATA("Value Check with Variable Metadata"),
    VARIABLE_METADATA_CHECK("Variable Metadata Check"),
    VARIABLE_METADATA_CHECK_AGAINST_DEFINE("Variable Metadata Check against Define XML"),
    VARIABLE_METADATA_CHECK_AGAINST_DEFINE_XML_AND_LIBRARY(
            "Variable Metadata Check against Define XML and Library Metadata"),
    VARIABLE_METADATA_CHECK_AGAINST_LIBRARY("Variable Metadata Check against Library Metadata"),
    JSON_SCHEMA_CHECK("JSON Schema Check");

    private final String jsonValue;

    FindingRuleType(final String aJsonValue) {
        this.jsonValue = aJsonValue;
    }

    @JsonValue
    public String getJsonValue() {
        return jsonValue;
    }
}
