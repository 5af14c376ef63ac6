package net.ralsania.datatable.compare;

/**
 * Describes the column-level difference between two DataTables.
 *
 * <p>Columns only present in one of the DataTables get {@link ColumnStatus#ONLY_IN_A}/
 * {@link ColumnStatus#ONLY_IN_B} and the attribute change flags stay {@code false}.</p>
 *
 * @param columnName    name of the column
 * @param status        whether the column is common to both DataTables or only present in one
 * @param typeChanged   {@code true} when the column type differs between the DataTables
 * @param labelChanged  {@code true} when the column labels differ between the DataTables
 * @param lengthChanged {@code true} when the column lengths differ between the DataTables
 */
public record ColumnDifference(
        String columnName,
        ColumnStatus status,
        boolean typeChanged,
        boolean labelChanged,
        boolean lengthChanged) {

    /**
     * Creates a difference for a column that is present in only one of the compared DataTables.
     *
     * @param aColumnName name of the affected column
     * @param aStatus     side the column is present on ({@link ColumnStatus#ONLY_IN_A} or
     *                    {@link ColumnStatus#ONLY_IN_B})
     * @return a {@link ColumnDifference} with all change flags set to {@code false}
     */
    public static ColumnDifference onlyIn(String aColumnName, ColumnStatus aStatus) {
        // Status is not checked here. Callers pass ONLY_IN_A or ONLY_IN_B, since a column on one
        // side has nothing to compare type, label or length against.
        return new ColumnDifference(aColumnName, aStatus, false, false, false);
    }
}
