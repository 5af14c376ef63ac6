package net.ralsania.datatable.merge;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Immutable value class describing everything needed to build a {@link MergedTable}.
 * Each "part" of the specification is independently nullable:
 *
 * <ul>
 *   <li>{@code keyed} - keyed splits of the primary domain</li>
 *   <li>{@code child} - one related child domain</li>
 *   <li>{@code relrec} - RELREC-driven part</li>
 *   <li>{@code supp} - SUPPQUAL pivot</li>
 * </ul>
 * </p>
 */
@Value
@Builder
public class MergeRequest {

  @NonNull IDataTable primary;
  @Nullable String primaryDomain;
  /**
   * The builder's keyed(spec) adds one entry per call. The list is empty if it is never called.
   */
  @NonNull @Singular("keyed") List<KeyedMergeSpec> keyed;
  @Nullable ChildMergeSpec child;
  @Nullable RelrecPartSpec relrec;
  @Nullable SuppMergeSpec supp;
  @NonNull DatasetResolver resolver;
  /**
   * This default and the standard's default apply only when the builder setter is not called.
   */
  @NonNull @Builder.Default MergeNaming naming = MergeNaming.QUALIFIED;
  /**
   * Defaults to false when not set.
   */
  boolean matchedFlags;
  @NonNull @Builder.Default MergeStandard standard = MergeStandard.UNKNOWN;

}
