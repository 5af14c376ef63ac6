package net.ralsania.datatable.merge;

/**
 * A key of a merge is malformed, so the merge cannot be carried out.
 */
public final class MalformedSidedKeyException extends MergeException {

  private static final long serialVersionUID = 1L;

  public MalformedSidedKeyException(String aDataset, String aDetail) {
    // The message names the dataset first and appends the detail after a dash.
    super("merge of " + aDataset + ": malformed key \u2014 " + aDetail);
  }
}
