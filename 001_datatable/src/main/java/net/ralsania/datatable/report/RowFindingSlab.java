package net.ralsania.datatable.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * The rows of a finding, stored by column count: one row index per row and, row after row,
 * {@code variableCount} values each, in one flat array. A row index of {@code -1} marks values
 * not tied to a data row.
 */
public final class RowFindingSlab {

    /** No rows and no columns. */
    public static final RowFindingSlab EMPTY = new RowFindingSlab(new int[0], new String[0], 0);

    @JsonProperty private final int[] rowIndices;
    @JsonProperty private final @Nullable String[] values;
    @JsonProperty private final int variableCount;

    /**
     * @param aRowIndices one row index per row
     * @param aValues the values, {@code aVariableCount} per row, row after row
     * @param aVariableCount the number of values per row
     */
    @JsonCreator
    public RowFindingSlab(@JsonProperty("rowIndices") final int[] aRowIndices,
            @JsonProperty("values") final @Nullable String[] aValues,
            @JsonProperty("variableCount") final int aVariableCount) {
        if (aValues.length != aRowIndices.length * aVariableCount) {
            throw new IllegalArgumentException("values has " + aValues.length + " entries, expected "
                    + aRowIndices.length + " rows x " + aVariableCount + " variables");
        }
        this.rowIndices = aRowIndices;
        this.values = aValues;
        this.variableCount = aVariableCount;
    }

    public static Builder builder(final int aVariableCount) {
        return new Builder(aVariableCount);
    }

    public int rowCount() {
        return rowIndices.length;
    }

    /** The row index of the row at slab position {@code aPos}. */
    public int rowIndexAt(final int aPos) {
        return rowIndices[aPos];
    }

    /** The value of column {@code aCol} in the row at slab position {@code aPos}. */
    public @Nullable String valueAt(final int aPos, final int aCol) {
        return values[aPos * variableCount + aCol];
    }

    @Override
    public boolean equals(final @Nullable Object aObj) {
        return this == aObj || (aObj instanceof RowFindingSlab o && variableCount == o.variableCount
                && Arrays.equals(rowIndices, o.rowIndices) && Arrays.equals(values, o.values));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * variableCount + Arrays.hashCode(rowIndices)) + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "RowFindingSlab(rows=" + rowIndices.length + ", variables=" + variableCount + ")";
    }

    /** Collects rows; each added row's values are copied. */
    public static final class Builder {

        private final int variableCount;
        private int[] rowIndices = new int[4];
        private @Nullable String[] values;
        private int rows;

        Builder(final int aVariableCount) {
            this.variableCount = aVariableCount;
            this.values = new String[4 * aVariableCount];
        }

        /**
         * Adds one row. Values beyond the variable count are ignored; missing ones stay
         * {@code null}.
         */
        public Builder addRow(final int aRowIndex, final @Nullable String[] aValues) {
            if (rows == rowIndices.length) {
                rowIndices = Arrays.copyOf(rowIndices, rows * 2);
                values = Arrays.copyOf(values, rows * 2 * variableCount);
            }
            rowIndices[rows] = aRowIndex;
            System.arraycopy(aValues, 0, values, rows * variableCount, Math.min(aValues.length, variableCount));
            rows++;
            return this;
        }

        public RowFindingSlab build() {
            return new RowFindingSlab(Arrays.copyOf(rowIndices, rows), Arrays.copyOf(values, rows * variableCount),
                    variableCount);
        }
    }
}
