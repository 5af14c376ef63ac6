package net.ralsania.datatable.merge;

import java.util.List;

/**
 * A join has no key column present on both sides.
 * <p>An empty key set would match every row against every row, so the
 * merge fails instead.
 */
public final class DegenerateJoinKeyException extends MergeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param aDataset Referenced dataset name.
     * @param aKeys Configured key list.
     */
    public DegenerateJoinKeyException(String aDataset, List<String> aKeys) {
        // The message lists every configured key, so the user can see that none of them is present
        // on both sides.
        super("join on '" + aDataset + "' has no usable key: no key column of ("
                + String.join(", ", aKeys)
                + ") is present on both the primary dataset and '" + aDataset
                + "'; an empty key would match every row against every row");
    }

}
