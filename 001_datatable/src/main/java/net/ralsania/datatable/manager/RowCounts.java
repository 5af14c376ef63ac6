package net.ralsania.datatable.manager;

/**
 * Row counts for one listed file.
 *
 * @param rowCount Row count; -1 if unknown.
 * @param totalRowCount Total row count, never lower than the row count; -1 if unknown.
 */
public record RowCounts(long rowCount, long totalRowCount) {

    public RowCounts {
        // -1 is the only negative value allowed and means unknown, so (-2, 5) is rejected.
        if (rowCount < -1 || totalRowCount < -1) {
            throw new IllegalArgumentException("Row counts must be -1 (unknown) or >= 0: "
                    + rowCount + ", " + totalRowCount);
        }
        // Ordering is checked only when both counts are known, so (10, -1) and (-1, 3) pass.
        if (rowCount >= 0 && totalRowCount >= 0 && totalRowCount < rowCount) {
            throw new IllegalArgumentException("The total row count is lower than the row count: "
                    + totalRowCount + " < " + rowCount);
        }
    }

    /** Both counts unknown. */
    public static final RowCounts UNKNOWN = new RowCounts(-1, -1);

    public boolean isRowCountKnown() {
        return rowCount >= 0;
    }

}
