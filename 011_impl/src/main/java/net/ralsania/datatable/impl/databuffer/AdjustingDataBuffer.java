/*
 * Stores whole numbers as their distance from a fixed offset in a bit-packed base buffer, and adds
 * the offset back on every read. Every setter checks that the shifted value fits in the base and
 * ends in setLongValue, which subtracts the offset before storing. Size, expected size, trimming
 * and the memory estimate are all passed straight to the base buffer.
 */
package net.ralsania.datatable.impl.databuffer;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBuffer} implementation that stores (integer) numbers using a base {@link DataBufferXBit}
 * (e.g. 9,10,9,8,9) using a fixed offset number added to each stored base value (e.g. 5,6,5,4,5 with offset 4) .
 * Using this mechanism works best for sequential data (DataBufferXBit) that is very close together but has a high offset (e.g. 189456231)
 */
public class AdjustingDataBuffer extends AbstractNumericDataBuffer {
    private final DataBufferXBit base;
    /**
     * Added on read and subtracted on write. With offset 189456200, the value 189456231 is held in
     * the base as 31.
     */
    private final long valOffset;

    public AdjustingDataBuffer(DataBufferXBit aBase, long aAdjustingOffset) {
        base = aBase;
        valOffset = aAdjustingOffset;
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public void setExpectedSize(int aLength) {
        base.setExpectedSize(aLength);
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        if (aValue instanceof Number num) {
            var dblVal = num.doubleValue();
            var lv = num.longValue();
            // The value must be a whole number: 2.5 fails because longValue gives 2, and 2.0 !=
            // 2.5. Anything that is not a Number, null included, returns false, so setValue throws
            // for null.
            return dblVal == lv && base.canStoreLong(lv - valOffset);
        }
        return false;
    }

    @Override
    public boolean canStoreDouble(double aValue) {
        return base.canStoreDouble(aValue - valOffset);
    }

    @Override
    public boolean canStoreLong(long aValue) {
        return base.canStoreLong(aValue - valOffset);
    }

    @Override
    public void setValue(int aIndex, @Nullable Object aValue) throws IllegalArgumentException {
        if (!canStore(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        // requireNonNull cannot trip here, because canStore has already rejected null.
        setLongValue(aIndex, ((Number) Objects.requireNonNull(aValue)).longValue());
    }

    @Override
    public Object getValue(int aIndex) {
        // Returns a boxed Long that already includes the offset, not the raw base value.
        return getValueAsLong(aIndex);
    }

    @Override
    public void trimToSize() {
        base.trimToSize();
    }

    @Override
    public void setDoubleValue(int aIndex, double aValue) throws IllegalArgumentException {
        // Fractional values are rejected. 7.5 is cast to 7, 7 != 7.5, so it throws.
        if (!canStoreDouble(aValue) || aValue != (long) aValue) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        setLongValue(aIndex, (long) aValue);
    }

    @Override
    public void setLongValue(int aIndex, long aValue) throws IllegalArgumentException {
        if (!canStoreLong(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        base.setLongValue(aIndex, aValue - valOffset);
    }

    @Override
    public double getValueAsDouble(int aIndex) {
        return base.getValueAsDouble(aIndex) + valOffset;
    }

    @Override
    public long getValueAsLong(int aIndex) {
        return base.getValueAsLong(aIndex) + valOffset;
    }

    @Override
    public byte getValueAsByte(int aIndex) {
        // Narrowing casts keep only the low bits. For example, 300 read as a byte gives 44.
        return (byte) getValueAsLong(aIndex);
    }

    @Override
    public int getValueAsInt(int aIndex) {
        return (int) getValueAsLong(aIndex);
    }

    @Override
    public short getValueAsShort(int aIndex) {
        return (short) getValueAsLong(aIndex);
    }

    @Override
    public int hashCodeAt(int aIndex) {
        // Hashes the value with the offset added, which matches the hash of the Long that getValue
        // returns.
        return Long.hashCode(getValueAsLong(aIndex));
    }

    @Override
    public long getEstimatedMemoryBytes() {
        return base.getEstimatedMemoryBytes();
    }
}
