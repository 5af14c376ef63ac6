package net.ralsania.datatable.manager.database;

/**
 * Result of a measured user-key verification
 * ({@link IDatabaseConnectSupport#checkUserTableKey}).
 *
 * @param duplicateKeys Number of duplicate keys - a clean key has 0.
 * @param rowsWithMissingKey Rows with a missing key value - a clean key has 0.
 * @param limit Limit used for the measurement.
 *
 */
public record UserKeyCheck(long duplicateKeys, long rowsWithMissingKey, long limit) {

    /** No duplicate keys and no missing values at all. */
    public boolean isUnique() {
        // Both counts must be zero; for example, 0 duplicates with 3 rows missing a key value is
        // not unique.
        return duplicateKeys == 0 && rowsWithMissingKey == 0;
    }

}
