package net.ralsania.datatable.merge;

/**
 * A qualified {@code <DATASET>.<COLUMN>} join key that cannot be resolved.
 */
public final class UnresolvedQualifiedKeyException extends MergeException {
    private static final long serialVersionUID = 1L;

    public UnresolvedQualifiedKeyException(String aDataset, String aQualifiedKey, String aReason) {
        // Example message: join on 'AE': qualified key AE.USUBJID cannot be resolved — followed by
        // the reason.
        super("join on '" + aDataset + "': qualified key " + aQualifiedKey + " cannot be resolved — " + aReason);
    }
}
