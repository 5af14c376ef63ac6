package net.ralsania.datatable.report;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One finding of a validation report: the rule that raised it, its kind, severity and scope, the
 * variables it names with their values per row ({@link #getRows()}), and where it points
 * ({@link #getLocation()}). Unset lists, location and row slabs read as empty.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = ValidationFinding.ValidationFindingBuilder.class)
public class ValidationFinding {

    @Nullable String source;
    @Nullable String ruleId;
    @Nullable FindingKind kind;
    @Nullable Severity severity;
    @Nullable String executability;
    @Nullable FindingRuleType ruleType;
    @Nullable FindingScope scope;
    @Nullable String message;
    /** The columns of {@link #rows}, in slab column order. */
    @Nullable List<String> variableNames;
    @Nullable List<String> namedColumns;
    @Nullable ValidationFindingLocation location;
    @Nullable RowFindingSlab rows;
    /** The key variable values per row, in the order of the location's key variable names. */
    @Nullable RowFindingSlab keyRows;

    public List<String> getVariableNames() {
        return variableNames == null ? Collections.emptyList() : Collections.unmodifiableList(variableNames);
    }

    public List<String> getNamedColumns() {
        return namedColumns == null ? Collections.emptyList() : Collections.unmodifiableList(namedColumns);
    }

    public ValidationFindingLocation getLocation() {
        return location == null ? ValidationFindingLocation.EMPTY : location;
    }

    public RowFindingSlab getRows() {
        return rows == null ? RowFindingSlab.EMPTY : rows;
    }

    public RowFindingSlab getKeyRows() {
        return keyRows == null ? RowFindingSlab.EMPTY : keyRows;
    }

    /** Jackson binds through the Lombok builder using plain property names. */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ValidationFindingBuilder {
    }
}
