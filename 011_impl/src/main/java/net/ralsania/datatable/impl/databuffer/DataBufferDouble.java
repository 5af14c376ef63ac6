/*
 * Keeps one double per position in an array that starts at 16 slots and grows when a write lands
 * past its end. Each write passes through DataValueDouble.normalizeForStore and raises size to the
 * highest written index plus one. Reads are checked against size, not capacity.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.Objects;

import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBufferNumeric} holding doubles in a plain array; missing values are kept as marker NaNs.
 */
public class DataBufferDouble extends AbstractDoubleDataBuffer {

    /**
     * Protected so that subclasses can reach the array directly.
     */
    protected double[] values = new double[16];

    @Override
    public void setExpectedSize(int aLength) {
        if (values.length < aLength) {
            values = Arrays.copyOf(values, aLength);
        }
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        return aValue == null || aValue instanceof Number || aValue instanceof MissingValue;
    }

    @Override
    public boolean canStoreDouble(double aValue) {
        return true;
    }

    @Override
    public boolean canStoreLong(long aValue) {
        // A long fits when a round trip through double returns it unchanged: 2^53 + 1 comes back
        // as 2^53 and is refused.
        return (long) (double) aValue == aValue;
    }

    @Override
    public void setValue(int aIndex, long aValue) throws IllegalArgumentException {
        setDoubleValue(aIndex, aValue);
    }

    @Override
    public void setDoubleValue(int aIndex, double aValue) {
        if (aIndex >= values.length) {
            // The array grows by half its length, or further if the index needs it: at length 16,
            // writing index 20 needs 5 more slots, prefers 8, and grows to 24.
            values = Arrays.copyOf(values, newLength(values.length, aIndex + 1 - values.length, values.length >> 1));
        }
        values[aIndex] = DataValueDouble.normalizeForStore(aValue);
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public double getValueAsDouble(int aIndex) {
        // Gaps below size read as 0.0, the array default: a first write at index 20 makes size 21,
        // and indexes 0 to 19 then hold 0.0.
        Objects.checkIndex(aIndex, size);
        return values[aIndex];
    }

    @Override
    public void trimToSize() {
        if (values.length != size) {
            values = Arrays.copyOf(values, size);
        }
    }

    @Override
    public long getEstimatedMemoryBytes() {
        // Counts capacity rather than size, so trimToSize lowers the estimate.
        return values.length * 8L;
    }
}
