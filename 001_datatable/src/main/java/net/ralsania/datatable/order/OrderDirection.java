package net.ralsania.datatable.order;

/**
 * The sort direction of a column.
 */
public enum OrderDirection {
    ASCENDING, DESCENDING
}
