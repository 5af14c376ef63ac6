package net.ralsania.datatable.impl;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.GroupKeyPolicy;

/**
 * Hashing of the key columns of a row, for hash lookups of rows by key.
 */
public final class KeyHashSupport {

    /** Compares the key of a row of one table with the key of a row of another (or the same) table. */
    @FunctionalInterface
    public interface KeyColumnMatcher {
        /**
         * @param aRow the probing row
         * @param aKeyRow the candidate row
         * @return whether both rows have equal keys
         */
        boolean matches(long aRow, int aKeyRow);
    }

    private KeyHashSupport() {
    }

    /**
     * The hash of a row's key: the {@link java.util.List#hashCode()} formula over the key identities
     * ({@link GroupKeyPolicy#KEEP_MISSING_KEYS}) of the cells, so cells with equal identities (e.g. 42 and 42.0)
     * hash alike. Negative column ids are skipped.
     */
    public static int computeKeyHash(IDataTable aTable, long aRow, int[] aCols) {
        int hash = 1;
        for (int col : aCols) {
            if (col >= 0) {
                hash = 31 * hash + GroupKeyPolicy.KEEP_MISSING_KEYS.keyIdentity(aTable.getDataValue(aRow, col)).hashCode();
            }
        }
        return hash;
    }
}
