package net.ralsania.datatable;

/**
 * The mutability of an {@link IDataTable}, queryable at runtime.
 */
public interface IMutableDataTable {
    /**
     * Whether this table may be mutated in place.
     *
     * @return true if this table can be mutated in place, false otherwise
     */
    boolean isMutable();
}
