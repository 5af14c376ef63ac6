/*
 * Keeps double values that a float can hold exactly in a float array and refuses any other value
 * with an IllegalArgumentException. Each checked write normalizes the value, tests that it is
 * exact as a float, grows the array if the index lies past its end, stores the value, and raises
 * size. setDoubleValueImpl is the unchecked store for callers that have already reserved room and
 * set the size themselves.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.Objects;

import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBufferNumeric} holding doubles that are exact as float in a float array, half the memory of
 * {@link DataBufferDouble}.
 */
public class DataBufferFloat extends AbstractDoubleDataBuffer {

    private float[] values = new float[16];

    @Override
    public void setExpectedSize(int aLength) {
        if (values.length < aLength) {
            values = Arrays.copyOf(values, aLength);
        }
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        // A number is judged by its double value. A null is accepted. A MissingValue is accepted
        // only when its marker double is itself exact as a float.
        return aValue instanceof Number num ? canStoreDouble(num.doubleValue())
                : aValue == null || aValue instanceof MissingValue mv && canStoreDouble(mv.asDouble());
    }

    @Override
    public boolean canStoreDouble(double aValue) {
        return DataValueDouble.isFloatExact(DataValueDouble.normalizeForStore(aValue));
    }

    @Override
    public boolean canStoreLong(long aValue) {
        // Both checks must hold: exact as a float, and unchanged by a round trip through double.
        return canStoreDouble(aValue) && (long) (double) aValue == aValue;
    }

    @Override
    public void setValue(int aIndex, long aValue) throws IllegalArgumentException {
        // Going through setLongValue means the long is checked with canStoreLong before it is
        // stored.
        setLongValue(aIndex, aValue);
    }

    /** Stores without checks and without touching the size; the caller has reserved room and sets the size. */
    void setDoubleValueImpl(int aIndex, double aValue) {
        // Has no bounds handling: an index at or past the array length throws
        // ArrayIndexOutOfBoundsException, and size is not raised.
        values[aIndex] = (float) DataValueDouble.normalizeForStore(aValue);
    }

    @Override
    public void setDoubleValue(int aIndex, double aValue) throws IllegalArgumentException {
        // The check comes before growth, so a refused value leaves both the array and the size as
        // they were.
        if (!canStoreDouble(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        if (aIndex >= values.length) {
            // Uses the same growth rule as the double buffer: half the current length, or enough
            // to reach the index.
            values = Arrays.copyOf(values, newLength(values.length, aIndex + 1 - values.length, values.length >> 1));
        }
        setDoubleValueImpl(aIndex, aValue);
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public double getValueAsDouble(int aIndex) {
        // Widening float to double is exact, so the value read back equals the value that passed
        // canStoreDouble.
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
        // Charged at 4 bytes per slot of capacity, half the cost of the double buffer.
        return values.length * 4L;
    }
}
