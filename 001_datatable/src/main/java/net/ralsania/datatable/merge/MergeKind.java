package net.ralsania.datatable.merge;

/**
 * Which part of a merge something belongs to.
 */
public enum MergeKind {
  /**
   * The parts a merge can have; MergeIssue records one of them as its kind.
   */
  PRIMARY,
  KEYED,
  CHILD,
  RELREC,
  SUPP
}
