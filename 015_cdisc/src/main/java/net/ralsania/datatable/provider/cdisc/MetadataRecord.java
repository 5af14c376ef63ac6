/*
 * Holds one row of variable metadata as an immutable Lombok value built through its builder. Every
 * column is a nullable field; all are text except domainSpecific, so an absent value stays null
 * rather than becoming empty.
 */
package net.ralsania.datatable.provider.cdisc;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One row of the CDISC metadata table: a variable (or CDASH field) of a product, with its product, class, data
 * structure and variable set. A field left unset is null.
 */
@Value
@Builder
public class MetadataRecord {
    @Nullable String standardName;
    @Nullable String standardVersion;
    @Nullable String productName;
    @Nullable String productLabel;
    @Nullable String productDescription;
    @Nullable String productSource;
    @Nullable String productEffectiveDate;
    @Nullable String productRegistrationStatus;
    @Nullable String productVersion;
    /**
     * Ordinals are kept as text like the other columns, so they sort as strings, not as numbers.
     */
    @Nullable String classOrdinal;
    @Nullable String className;
    @Nullable String classLabel;
    @Nullable String classDescription;
    @Nullable String dataStructureOrdinal;
    @Nullable String dataStructureName;
    @Nullable String dataStructureLabel;
    @Nullable String dataStructureDescription;
    @Nullable String dataStructureClass;
    @Nullable String dataStructureSubClass;
    @Nullable String dataStructureStatus;
    @Nullable String varSetOrdinal;
    @Nullable String varSetName;
    @Nullable String varSetLabel;
    @Nullable String ordinal;
    @Nullable String name;
    @Nullable String label;
    @Nullable String description;
    @Nullable String role;
    @Nullable String roleDescription;
    @Nullable String core;
    @Nullable String simpleDatatype;
    @Nullable String usageRestrictions;
    @Nullable String notes;
    @Nullable String examples;
    @Nullable String describedValueDomain;
    @Nullable String valueList;
    @Nullable String codelist;
    @Nullable String definition;
    @Nullable String questionText;
    @Nullable String prompt;
    @Nullable String implementationNotes;
    @Nullable String completionInstructions;
    @Nullable String mappingInstructions;
    /**
     * The only non-text field: a nullable Boolean, so null (unset) is distinct from false.
     */
    @Nullable Boolean domainSpecific;
    @Nullable String dataStructure;
    @Nullable String variableSet;
}
