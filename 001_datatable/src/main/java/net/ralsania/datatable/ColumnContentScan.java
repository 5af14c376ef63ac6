package net.ralsania.datatable;

import java.util.Objects;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The content scan that derives {@link ColumnContent} for a column. A single scan yields a column's uniformity
 * <em>and</em> fill at once, since one pass over the rows tracks them together.
 */
public final class ColumnContentScan {

    private ColumnContentScan() {
        // utility class
    }

    /**
     * Broad scan of a column: walks all rows, folding each into an {@link Accumulator} and stopping early once the
     * column is {@linkplain Accumulator#decided decided} (varying content plus any filled cell). A column with no rows
     * yields {@link ColumnContent#NO_ROWS}.
     *
     * @param aTable the table holding the column
     * @param aColumn the column index
     * @return the content record
     */
    public static ColumnContent scan(IDataTable aTable, int aColumn) {
        long rows = aTable.getRowCount();
        // With no rows no cell is read, so the column index would go unchecked; it is validated
        // here instead.
        if (rows <= 0) {
            // No rows: validate the index, then describe the column as NO_ROWS.
            int cols = aTable.getColumnCount();
            if (aColumn < 0 || aColumn >= cols) {
                throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("column", aColumn, 0, cols));
            }
            return ColumnContent.NO_ROWS;
        }
        Accumulator acc = new Accumulator();
        for (long r = 0; r < rows; r++) {
            boolean blank = aTable.isEmptyOrMissing(r, aColumn); // empty cell (real string or missing marker)
            // The value is fetched for every non-blank row and for blank rows while still uniform.
            // A blank row after uniformity is lost can only affect fill, so it skips getValue.
            if (!blank || acc.needsValue()) {
                // Missing status matters only for blank cells; non-blank cells are passed as not
                // missing.
                boolean missing = blank && aTable.isMissingOrNull(r, aColumn);
                acc.add(blank, missing, aTable.getValue(r, aColumn));// value takes part in uniformity
            } else {
                acc.addDifferentValue(blank, aTable.isMissingOrNull(r, aColumn)); // uniformity already off, cheaper
            }
            // Varying alone is not enough to stop. For rows "", "", "x", the third row must still
            // be read to report FILLED.
            if (acc.decided()) {
                break;
            }
        }
        return acc.result();
    }

    /**
     * Folds per-row content into a {@link ColumnContent}, tracking whether any cell is real (decides fill), whether
     * every cell is missing (decides Missing vs Empty), and whether every row holds the same value (decides uniformity).
     * Values are normalised with {@link ColumnContentScan#normalise} first, so a NaN compares as its missing marker.
     */
    public static final class Accumulator {

        private boolean anyFilled;
        /**
         * Starts true and is only ever cleared, so it holds until a non-missing cell is seen.
         */
        private boolean allMissing = true;
        private boolean uniform = true;
        private boolean first = true;
        private @Nullable Object firstValue;

        /** Folds one row: {@code aBlank} = cell is empty (real string or missing); {@code aMissing} = cell is a
         * missing/NaN cell; {@code aValue} = the row's value (compared for uniformity, normalised). */
        public void add(boolean aBlank, boolean aMissing, @Nullable Object aValue) {
            Object value = normalise(aValue);
            // Missing is also taken from the normalised value, so a null or NaN passed with
            // aMissing false still counts as missing.
            boolean missing = aMissing || value instanceof MissingValue;
            if (aBlank || missing) {
                if (!missing) {
                    allMissing = false; // a real empty string
                }
            } else {
                anyFilled = true; // concrete
                allMissing = false;
            }
            if (first) {
                first = false;
                firstValue = value;
            } else if (uniform && !Objects.equals(value, firstValue)) {
                uniform = false;
            }
        }

        /** As {@link #add(boolean, boolean, Object)} but cheaper: the row's value is taken to differ, so the value
         * comparison is skipped, uniformity is turned off and only the counters move. */
        public void addDifferentValue(boolean aBlank, boolean aMissing) {
            if (aBlank) {
                if (!aMissing) {
                    allMissing = false; // a real empty string
                }
            } else {
                anyFilled = true; // concrete
                allMissing = false;
            }
            // Clearing first keeps result() from reporting NO_ROWS when this was the first row
            // folded.
            first = false;
            uniform = false;
        }

        /** Whether this row's full value must be gathered and compared: always the first row (records {@code firstValue}),
         *  and every row while still uniform. Once uniformity is off a blank row is settled by
         *  {@link #addDifferentValue} instead. */
        boolean needsValue() {
            return first || uniform;
        }

        /** Whether the result can no longer change: varying content plus a filled cell already seen. Forbids early-exit
         * on varying alone so a later concrete cell still correctly switches blank to filled. */
        public boolean decided() {
            return anyFilled && !uniform;
        }

        /** The content so far. */
        public ColumnContent result() {
            // Nothing folded yet, which is treated the same as a column with no rows.
            if (first) {
                return ColumnContent.NO_ROWS;
            }
            ColumnContent.Fill fill = anyFilled ? ColumnContent.Fill.FILLED
                    : (allMissing ? ColumnContent.Fill.MISSING : ColumnContent.Fill.EMPTY);
            return new ColumnContent(fill, uniform ? ColumnContent.Uniformity.SINGLE_VALUE : ColumnContent.Uniformity.MULTI_VALUES);
        }
    }

    /** Normalises a raw cell value before content analysis: a NaN becomes {@link MissingValue#forNaN} and a
     * {@code null} becomes {@link MissingValue#MIS}; other values are returned unchanged. */
    public static Object normalise(@Nullable Object aValue) {
        // Null and NaN become MissingValue, so uniformity compares them as markers rather than as
        // raw values.
        if (aValue == null) {
            return MissingValue.MIS;
        } else if (aValue instanceof Double d && d.isNaN()) {
            return MissingValue.forNaN(d);
        } else if (aValue instanceof Float f && f.isNaN()) {
            return MissingValue.forNaN(f.floatValue());
        }
        return aValue;
    }
}
