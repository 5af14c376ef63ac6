package net.ralsania.datatable.merge;

/**
 * A declared cardinality was violated by duplicate join keys.
 */
public final class CardinalityViolationException extends MergeException {

    private static final long serialVersionUID = 1L;

    /** The offending dataset. */
    private final String dataset;

    /** Zero-based row number of the first duplicate key occurrence. */
    private final long firstRow;

    /** Zero-based row number of the second (duplicate) occurrence. */
    private final long secondRow;

    /**
     * @param aCardinality Declared relation.
     * @param aDataset The violating dataset.
     * @param aKeyText Display text of the duplicated key.
     * @param aFirstRow First occurrence row (zero-based).
     * @param aSecondRow Duplicate occurrence row (zero-based).
     */
    public CardinalityViolationException(Cardinality aCardinality, String aDataset, String aKeyText,
            long aFirstRow, long aSecondRow) {
        // Rows are stored zero-based but shown one-based, so firstRow 0 and secondRow 4 read "at
        // rows 1 and 5".
        super("Cardinality " + aCardinality.text() + ": " + aDataset
                + " has duplicate key " + aKeyText + " at rows "
                + (aFirstRow + 1) + " and " + (aSecondRow + 1));
        // The cardinality and key text live only in the message; only the dataset and the two rows
        // are kept as fields.
        this.dataset = aDataset;
        this.firstRow = aFirstRow;
        this.secondRow = aSecondRow;
    }

    /** @return The violating dataset. */
    public String dataset() {
        return this.dataset;
    }

    /** @return Zero-based row number of the first occurrence. */
    public long firstRow() {
        return this.firstRow;
    }

    /** @return Zero-based row number of the duplicate occurrence. */
    public long secondRow() {
        return this.secondRow;
    }

}
