package net.ralsania.datatable.impl.databuffer;

import java.util.Arrays;
import java.util.Objects;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBuffer} holding any values in a plain object array.
 */
public class DataBufferObject extends AbstractDataBuffer {

    private @Nullable Object[] values = new Object[16];

    @Override
    public void setExpectedSize(int aLength) {
        if (values.length < aLength) {
            values = Arrays.copyOf(values, aLength);
        }
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        return true;
    }

    /** Stores without growing the array or touching the size; the caller has reserved room and sets the size. */
    void setValueImpl(int aIndex, @Nullable Object aValue) {
        values[aIndex] = aValue;
    }

    @Override
    public void setValue(int aIndex, @Nullable Object aValue) {
        if (aIndex >= values.length) {
            values = Arrays.copyOf(values, newLength(values.length, aIndex + 1 - values.length, values.length >> 1));
        }
        values[aIndex] = aValue;
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public @Nullable Object getValue(int aIndex) {
        Objects.checkIndex(aIndex, size);
        return values[aIndex];
    }

    @Override
    public int hashCodeAt(int aIndex) {
        Object v = getValue(aIndex);
        // the same rule as DataBufferFactor and DataBuffer0Bit
        return v instanceof MissingValue mv ? mv.hashCodeStable() : (v != null ? v.hashCode() : 0);
    }

    @Override
    public void trimToSize() {
        if (values.length != size) {
            values = Arrays.copyOf(values, size);
        }
    }

    @Override
    public long getEstimatedMemoryBytes() {
        return values.length * 8L;
    }
}
