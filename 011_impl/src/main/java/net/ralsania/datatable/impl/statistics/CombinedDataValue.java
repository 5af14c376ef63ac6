/*
 * Combines several data values into one key whose equality and hash depend on every value in
 * order. This lets a row's values across several columns be counted as one unit, as FrequencyValue
 * and FrequencyTableRowData do. Values come either from a given array or from one row of the given
 * columns.
 */
package net.ralsania.datatable.impl.statistics;

import java.util.Arrays;

import lombok.NonNull;

import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.values.IDataValue;

public final class CombinedDataValue {

    private final IDataValue[] values;
    private int cachedHash;

    /**
     * Creates a new {@code CombinedDataValue} using the provided values.
     *
     * @param aValues the build values.
     * @throws NullPointerException if {@code aValues} is {@code null}.
     */
    public CombinedDataValue(@NonNull IDataValue... aValues) {
        // The array is kept as passed, not copied.
        values = aValues;
    }

    /**
     * Reads row aRow from each column, keeping the columns' order.
     */
    public CombinedDataValue(int aRow, IDataTableColumn... aColumns) {
        values = new IDataValue[aColumns.length];

        for (int i = 0; i < aColumns.length; ++i) {
            values[i] = aColumns[i].getDataValue(aRow);
        }

    }

    public IDataValue[] getValues() {
        return Arrays.copyOf(values, values.length);
    }

    public int getValueCount() {
        return values.length;
    }

    public IDataValue getValue(int aIndex) throws ArrayIndexOutOfBoundsException {
        return values[aIndex];
    }

    @Override
    public boolean equals(Object aObj) {
        if (aObj instanceof CombinedDataValue other) {
            if (values.length != other.values.length) {
                return false;
            }

            for (int i = 0; i < values.length; ++i) {
                IDataValue v1 = values[i];
                IDataValue v2 = other.values[i];

                // Two null slots count as equal.
                if (v1 == null) {
                    if (v2 != null) {
                        return false;
                    }
                } else if (!v1.equals(v2)) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        int h = cachedHash;
        // Zero also means "not yet computed", so an empty key, or one whose hash works out to 0,
        // is recomputed on each call. For example, value hashes 1 and 2 give 31*1+2 = 33.
        if (h == 0 && values.length > 0) {
            for (IDataValue v : values) {
                h = 31 * h + (v != null ? v.hashCode() : 0);
            }
            cachedHash = h;
        }
        return h;
    }
}
