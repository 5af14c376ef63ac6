package net.ralsania.datatable.merge;

/**
 * A join key column holds values of one kind (e.g. numeric) on the primary side and of another kind
 * on the partner side, so its values can't be matched.
 */
public final class JoinKeyTypeMismatchException extends MergeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param aDataset Referenced dataset name.
     * @param aLeftKey Key column on the primary side.
     * @param aRightKey Key column on the partner side.
     * @param aPrimaryKind Kind of the primary key column.
     * @param aPartnerKind Kind of the partner key column.
     */
    public JoinKeyTypeMismatchException(String aDataset, String aLeftKey, String aRightKey, String aPrimaryKind,
            String aPartnerKind) {
        super("join on '" + aDataset + "': key column '" + aLeftKey + "' is " + aPrimaryKind
                + " on the primary dataset but '" + aRightKey + "' is " + aPartnerKind + " on '" + aDataset
                + "'; join as string to match them by text");
    }
}
