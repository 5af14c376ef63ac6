package net.ralsania.datatable.merge;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Parameters of an association-merge child entry.
 */
@Builder(builderClassName = "ChildMergeSpecBuilder", builderMethodName = "builder")
@Getter
@ToString
@EqualsAndHashCode
public final class ChildMergeSpec {

    /** Explicit parent dataset; null when none is given. */
    private final @Nullable String parentDataset;

    /** Join-key column names (STUDYID/USUBJID/POOLID by default). */
    @NonNull
    @Builder.Default
    private final List<String> subjectKeys = List.of("STUDYID", "USUBJID", "POOLID");

    /** Column holding the child's qualifier variable. */
    @NonNull
    @Builder.Default
    private final String idvarColumn = "IDVAR";

    /** Column holding the child's qualifier value. */
    @NonNull
    @Builder.Default
    private final String idvarvalColumn = "IDVARVAL";

    /** Domain column. */
    @NonNull
    @Builder.Default
    private final String rdomainColumn = "RDOMAIN";

    /** Subject-join type. */
    @NonNull
    @Builder.Default
    private final JoinType joinType = JoinType.INNER;

    /** Optional declared cardinality; null = undeclared. */
    private final @Nullable Cardinality cardinality;

}
