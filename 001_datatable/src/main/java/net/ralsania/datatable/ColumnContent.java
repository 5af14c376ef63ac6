package net.ralsania.datatable;

import java.util.Objects;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Summary of a data-table column's <em>content</em>: whether any cell holds content, and whether all rows share one
 * value.
 *
 * <p>Fill and uniformity are independent facts, so this is a flat value:
 * <ul>
 *   <li>{@link Fill} - whether the column holds real data, only empty-string placeholders, or only missing markers.</li>
 *   <li>{@link Uniformity} - whether every row holds the same value. Empty and missing cells take part: a column
 *       mixing data with blanks is <em>not</em> single-valued.</li>
 * </ul>
 * A column without real data is a <em>blank column</em> ({@code fill != FILLED}).</p>
 */
public record ColumnContent(Fill fill, Uniformity uniformity) {

    /**
     * What the column's cells hold - real data, only empty/blank placeholders, or only missing markers ({@code NA} /
     * {@code NaN}). Says nothing about whether rows agree.
     */
    public enum Fill {
        /** At least one row holds an actual, non-blank value. */
        FILLED,
        /** No row holds an actual value, but at least one holds an empty string that is not missing. */
        EMPTY,
        /** Every row holds a missing marker / NaN. */
        MISSING,
    }

    /**
     * Whether every row of the column holds the same value. Empty and missing cells take part: a column mixing data with
     * blanks is {@link #MULTI_VALUES}.
     */
    public enum Uniformity {
        /** Every row holds the same value - the column is one repeated value (e.g. {@code A,A,…,A} or all blank). */
        SINGLE_VALUE,
        /** At least two rows hold different values - the column varies. */
        MULTI_VALUES,
    }

    /** Content of a column with no rows: single-valued, with missing fill. */
    public static final ColumnContent NO_ROWS = new ColumnContent(Fill.MISSING, Uniformity.SINGLE_VALUE);

    /**
     * Both parts are required, so a ColumnContent never holds null; a null argument fails here
     * with the field name as message.
     */
    public ColumnContent {
        Objects.requireNonNull(fill, "fill");
        Objects.requireNonNull(uniformity, "uniformity");
    }

    /**
     * Whether the column is blank (holds no real data).
     *
     * @return true for an empty or missing-marker column, false for a filled one
     */
    public boolean isBlank() {
        // EMPTY and MISSING both count as blank; only FILLED does not.
        return fill != Fill.FILLED;
    }

    /**
     * Content summary of a single constant value shared by every row of a column.
     *
     * @param aValue the constant value, or {@code null}/{@link MissingValue}
     * @return single-valued content describing the value
     */
    public static ColumnContent ofConstant(@Nullable Object aValue) {
        // One constant fills every row, so uniformity is always SINGLE_VALUE and only fill depends
        // on the value.
        return new ColumnContent(fillOfConstant(aValue), Uniformity.SINGLE_VALUE);
    }

    /**
     * Matches normalise: null, MissingValue and NaN of either float width are MISSING. Only a
     * zero-length string is EMPTY, so a string of spaces counts as FILLED.
     */
    private static Fill fillOfConstant(@Nullable Object aValue) {
        if (aValue == null || aValue instanceof MissingValue) {
            return Fill.MISSING;
        } else if (aValue instanceof Double d && d.isNaN()) {
            return Fill.MISSING;
        } else if (aValue instanceof Float f && f.isNaN()) {
            return Fill.MISSING;
        } else if (aValue instanceof String s && s.isEmpty()) {
            return Fill.EMPTY;
        }
        return Fill.FILLED;
    }
}
