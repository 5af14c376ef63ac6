package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Builder
@Getter
@EqualsAndHashCode
@ToString
@JsonDeserialize(
        builder = ValidationFindingLocation.ValidationFindingLocationBuilder.class)
public final class ValidationFindingLocation {

    /**
     * Built with null lists, but the getters still return empty lists, and isEmpty() is true.
     */
    public static final ValidationFindingLocation EMPTY =
            new ValidationFindingLocation(null, List.of(), List.of(), null);

    /**
     * {@code keySource} value marking the key variable names as a group-level key
     * configuration.
     */
    public static final String GROUP_KEY_SOURCE = "GROUP";

    private static final String ANCHOR_USUBJID = "USUBJID";
    private static final String ANCHOR_SEQ = "SEQ";

    @Nullable private final String dataset;

    @Nullable private final List<String> variableNames;

    @Nullable private final List<String> keyVariableNames;

    @Nullable private final String keySource;

    /**
     * Whether this location is group-keyed, i.e. its {@link #keySource} is
     * {@value #GROUP_KEY_SOURCE}.
     */
    @JsonIgnore
    public boolean isGroupKeyed() {
        return GROUP_KEY_SOURCE.equals(keySource);
    }

    /**
     * Whether the record-identity column {@code aColumn} should be hidden on this
     * group-keyed record: {@code USUBJID} unless the key variable names contain it,
     * and {@code SEQ} unless the key variable names contain {@code SEQ} or
     * {@code <dataset>SEQ}. Any other column, a {@code null} column or a non-group
     * record yields {@code false}.
     *
     * @param aColumn candidate record-identity column name, or {@code null}
     * @return {@code true} if {@code aColumn} should be hidden
     */
    public boolean isHiddenAnchorIdentity(final String aColumn) {
        if (!isGroupKeyed()) {
            return false;
        }
        List<String> keys = getKeyVariableNames();
        if (ANCHOR_USUBJID.equalsIgnoreCase(aColumn)) {
            return !containsIgnoreCase(keys, ANCHOR_USUBJID);
        }
        if (ANCHOR_SEQ.equalsIgnoreCase(aColumn)) {
            // SEQ also counts as keyed under the dataset-prefixed name; e.g. dataset "AE" with key
            // "AESEQ" keeps SEQ visible. A null dataset skips that check rather than testing
            // "nullSEQ".
            return !containsIgnoreCase(keys, ANCHOR_SEQ)
                    && (dataset == null
                            || !containsIgnoreCase(keys, dataset + ANCHOR_SEQ));
        }
        return false;
    }

    private static boolean containsIgnoreCase(final List<String> aNames,
            final String aName) {
        // aName is never null here: callers pass a constant or a dataset-prefixed string, and the
        // list comes from a getter that never returns null.
        for (String n : aNames) {
            if (aName.equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getVariableNames() {
        // A null list reads as empty; callers get a read-only view, never the null.
        return (variableNames == null) ? List.of()
                : Collections.unmodifiableList(variableNames);
    }

    public List<String> getKeyVariableNames() {
        return (keyVariableNames == null) ? List.of()
                : Collections.unmodifiableList(keyVariableNames);
    }

    /**
     * Whether no dataset, variable names or key variable names are set — i.e. the
     * instance carries no meaningful location information.
     *
     * @return {@code true} if dataset, variableNames and keyVariableNames are all null or empty
     */
    @JsonIgnore
    public boolean isEmpty() {
        // An empty dataset string counts as unset; keySource does not affect emptiness.
        return (dataset == null || dataset.isEmpty())
                && (variableNames == null || variableNames.isEmpty())
                && (keyVariableNames == null || keyVariableNames.isEmpty());
    }

    /**
     * The empty prefix lets Jackson match Lombok's builder methods, which are named like the
     * fields.
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
    public static class ValidationFindingLocationBuilder {
    }
}
