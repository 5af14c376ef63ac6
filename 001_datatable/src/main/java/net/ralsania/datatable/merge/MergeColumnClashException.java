package net.ralsania.datatable.merge;

/**
 * A merged column was already defined by an earlier part of the same merge and
 * the naming scheme forbids duplicates.
 */
public final class MergeColumnClashException extends MergeException {

  private static final long serialVersionUID = 1L;

  public MergeColumnClashException(String aColumn, String aSource) {
    // Thrown by both naming schemes, so the message names the column and its source.
    super("merged column " + aColumn + " from " + aSource + " is already defined by an earlier part of the merge");
  }
}
