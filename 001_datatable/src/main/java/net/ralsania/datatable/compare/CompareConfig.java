package net.ralsania.datatable.compare;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Configuration parameters for DataTable comparison operations.
 *
 * <p>This class controls how DataTables are compared, including key-based matching
 * and cell equality rules.</p>
 *
 * <p>Use the builder pattern to create configuration objects:</p>
 * <pre>{@code
 * CompareConfig config = CompareConfig.builder()
 *     .keyColumns(new String[] {"ID", "NAME"})
 *     .build();
 * }</pre>
 */
@Builder
@Getter
public class CompareConfig {

    /**
     * Column names used for key-based row matching.
     * If null or empty, key-based matching is not used.
     */
    private final String @Nullable [] keyColumns;

    /**
     * Whether column names are matched case-sensitively between DataTables (default:
     * {@code false}).
     */
    @Builder.Default
    private final boolean columnNameCaseSensitive = false;

    /**
     * Absolute tolerance for numeric equality checks, or {@code null} for normalised comparison
     * (the default): numeric cells of different number types then compare by their cleaned
     * {@code double} values. When configured, two numeric cells match when their {@code double}
     * values differ by no more than this tolerance — {@code 0.0} demands exact equality and a
     * positive value allows that absolute difference. Negative values are rejected by the builder.
     *
     * <p><strong>Missing/empty cells:</strong> how blank cells compare as equal follows
     * {@link #isBlankEqualsMissing()}.</p>
     */
    private final @Nullable Double numericTolerance;

    /**
     * Whether empty cells count as blank alongside missing ones (default: {@code false}).
     *
     * <p>When {@code true}, a cell is blank if it is empty or missing; when {@code false}, only
     * {@code null} and missing or invalid cells are blank. Two blank cells are equal.</p>
     */
    @Builder.Default
    private final boolean blankEqualsMissing = false;

    /**
     * Checks if key-based matching should be used for row comparison.
     *
     * @return {@code true} if key columns are configured
     */
    public boolean isKeyBasedMatching() {
        // A null array and an empty array both disable key-based matching.
        return keyColumns != null && keyColumns.length > 0;
    }

    /**
     * Declaring the builder class under Lombok's generated name keeps every other generated setter
     * and build(). The numericTolerance setter below replaces the generated one.
     */
    public static class CompareConfigBuilder {
        /**
         * Lombok leaves an existing builder field alone, so this is the field the custom setter
         * writes and build() reads.
         */
        private @Nullable Double numericTolerance;

        /**
         * Sets the numeric tolerance.
         *
         * @param aNumericTolerance {@code null}, {@code 0.0} or a positive value
         * @return this builder
         * @throws IllegalArgumentException if the tolerance is negative
         */
        public CompareConfigBuilder numericTolerance(@Nullable Double aNumericTolerance) {
            // Null (normalised mode) and 0.0 (exact mode) both pass. Only negative values are
            // rejected.
            if (aNumericTolerance != null && aNumericTolerance < 0.0) {
                throw new IllegalArgumentException("numericTolerance must be null (normalised), 0.0 (exact) or positive, but was "
                        + aNumericTolerance);
            }
            numericTolerance = aNumericTolerance;
            return this;
        }
    }
}
