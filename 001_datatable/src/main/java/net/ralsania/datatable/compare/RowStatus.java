package net.ralsania.datatable.compare;

/**
 * Classification of a row pair within a compared row set.
 */
public enum RowStatus {

    /**
     * Row exists in both DataTables with no cell differences.
     */
    EQUAL,

    /**
     * Row exists in both DataTables but has cell differences.
     */
    MODIFIED,

    /**
     * Row exists only in the first DataTable (side A).
     */
    ONLY_IN_A,

    /**
     * Row exists only in the second DataTable (side B).
     */
    ONLY_IN_B
}
