package net.ralsania.datatable.merge;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import net.ralsania.datatable.manager.RelrecMergeSpec;

import org.jspecify.annotations.Nullable;

/**
 * One partner part of a RELREC merge: which RELREC dataset to read the relationships
 * from, the selected {@link RelrecMergeSpec}, how to combine its records
 * (join type / cardinality), and whether unmatched domains are included.
 */
@Builder
@Getter @EqualsAndHashCode @ToString
public final class RelrecPartSpec {

    /**
     * The name of the RELREC dataset to read the relationships from. Defaults to
     * {@code RELREC}.
     */
    @Builder.Default
    private final @NonNull String relrecDataset = "RELREC";

    /**
     * The selected partner records, or {@code null} when none was chosen.
     */
    private final @Nullable RelrecMergeSpec selection;

    /**
     * The join type. Defaults to {@link JoinType#INNER}.
     */
    @Builder.Default
    private final @NonNull JoinType joinType = JoinType.INNER;


    /**
     * The cardinality, or {@code null} when not set explicitly.
     */
    private final @Nullable Cardinality cardinality;

    /**
     * Whether unmatched domains are included. Default {@code true}.
     */
    @Builder.Default
    private final boolean includeUnmatchedDomains = true;
}
