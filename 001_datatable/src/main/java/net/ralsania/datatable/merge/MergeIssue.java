package net.ralsania.datatable.merge;

import java.util.List;

/**
 * One issue recorded while merging.
 *
 * @param kind merge part the issue belongs to
 * @param source the qualifier (source) concerned
 * @param column the merged column concerned
 * @param message human-readable description
 * @param sourceRows source-side rows concerned; copied on construction
 */
public record MergeIssue(MergeKind kind, String source, String column, String message, List<Long> sourceRows) {

  public MergeIssue {
    // Copying keeps the record unchanged by later edits to the caller's list; List.copyOf rejects
    // a null list or null elements.
    sourceRows = List.copyOf(sourceRows);
  }
}
