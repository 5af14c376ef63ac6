package net.ralsania.datatable.compare;

/**
 * Presence of a column on the two sides of a compared row set.
 */
public enum ColumnStatus {

    /**
     * Column exists in both DataTables.
     */
    COMMON,

    /**
     * Column exists only in the first DataTable (side A).
     */
    ONLY_IN_A,

    /**
     * Column exists only in the second DataTable (side B).
     */
    ONLY_IN_B
}
