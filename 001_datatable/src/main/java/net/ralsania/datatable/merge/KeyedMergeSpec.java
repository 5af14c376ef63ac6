package net.ralsania.datatable.merge;

import java.util.BitSet;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * One keyed merge: a partner dataset joined to the primary records on a list of
 * key columns. The partner is named by {@link #dataset}, or by
 * {@link #qualifier} when no dataset is given.
 */
@Builder
@Getter
@ToString
@EqualsAndHashCode
public final class KeyedMergeSpec {

  /** Qualifier of the merge; also names the matched-flag column. */
  @NonNull
  private final String qualifier;

  /** The partner dataset; {@code null} means the qualifier names it. */
  @Nullable
  private final String dataset;

  /** Key columns the merge joins on. */
  @NonNull
  @Singular
  private final List<KeyColumn> keys;

  /**
   * A builder that never sets the join type gets an inner join.
   */
  @Builder.Default
  @NonNull
  private final JoinType joinType = JoinType.INNER;

  /** Join the keys by their string form. */
  private final boolean joinAsString;

  /**
   * Defaults to true unless the builder sets it.
   */
  @Builder.Default
  private final boolean keepMissings = true;

  /**
   * Defaults to true unless the builder sets it.
   */
  @Builder.Default
  private final boolean typeChecked = true;

  /** Expected cardinality of the join. */
  @Builder.Default
  @NonNull
  private final Cardinality cardinality = Cardinality.MANY_TO_MANY;

  /** Optional mask over the partner rows. */
  @Nullable
  private final BitSet partnerMask;

  /** Optional supplemental merge attached to this one. */
  @Nullable
  private final SuppMergeSpec supp;

  /**
   * The partner's name — the dataset when set, else the qualifier.
   */
  public String datasetName() {
    // Never returns null, since the qualifier is @NonNull and is the fallback.
    return dataset != null ? dataset : qualifier;
  }
}
