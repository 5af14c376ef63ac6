package net.ralsania.datatable.merge;

/**
 * Names used for merge provenance metadata.
 */
public final class MergeMeta {

  public static final String MERGED_FROM = "MERGED_FROM";

  public static final String MERGED_SOURCE_COLUMN = "MERGED_SOURCE_COLUMN";

  public static final String MERGE_KIND = "MERGE_KIND";

  public static final String MERGE_ERROR = "MERGE_ERROR";

  /** Suffix of a keyed merge's matched-flag column. */
  public static final String MATCHED_FLAG = "_matched_";

  public static final String SUPP_SKIPPED_QNAMS = "SUPP_SKIPPED_QNAMS";

  private MergeMeta() {
  }
}
