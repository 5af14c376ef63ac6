package net.ralsania.datatable.expand;

import lombok.Builder;
import lombok.extern.jackson.Jacksonized;

/**
 * Options for expanding a table by a factor.
 */
@Builder
@Jacksonized
public record ExpandOptions(int factor, String idColumnName) {

    /** Upper bound of the factor. */
    public static final int MAX_FACTOR = 9999;

    /** Digit width of the row-id suffix. */
    public static final int SUFFIX_LEN = 4;

    /** Canonical constructor — validates the factor range and the id column name. */
    public ExpandOptions {
        // Both bounds are inclusive: 1 and 9999 pass, while 0 and 10000 throw.
        if (factor < 1 || factor > MAX_FACTOR) {
            throw new IllegalArgumentException("factor must be in [1, " + MAX_FACTOR + "], got: " + factor);
        }
        // Rejects null, empty and whitespace-only names such as "  ".
        if (idColumnName == null || idColumnName.isBlank()) {
            throw new IllegalArgumentException("idColumnName must not be blank");
        }
    }
}
