package net.ralsania.datatable.impl.databuffer;

import java.util.Objects;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * An {@link IDataBuffer} implementation that can store {@code null} or single values only.
 * Outside requirements like set value and trim evolve, but don't have any effect.
 */
public final class DataBuffer0Bit extends AbstractNumericDataBuffer {
    private final @Nullable Object value;
    /**
     * The value never changes, so its hash and missing flag are computed once.
     */
    private final int cachedHash;
    private final boolean cachedMissing;

    /**
     * Initialize buffer with the only value it can store.
     * Warning: Size must be defined manually via {@link #setSize(long)}
     */
    public DataBuffer0Bit(@Nullable Object aValue) {
        value = aValue;
        cachedHash = computeHash(aValue);
        cachedMissing = computeMissing(aValue);
    }

    /**
     * Initialize buffer with a single value and size set.
     */
    public DataBuffer0Bit(@Nullable Object aValue, long aSize) {
        value = aValue;
        cachedHash = computeHash(aValue);
        cachedMissing = computeMissing(aValue);
        setSize(aSize);
    }

    private static int computeHash(@Nullable Object aValue) {
        // A MissingValue hashes through hashCodeStable and null hashes to 0. This is the same rule
        // DataBufferFactor.hashCodeAt uses.
        return aValue instanceof MissingValue mv ? mv.hashCodeStable() : (aValue != null ? aValue.hashCode() : 0);
    }

    private static boolean computeMissing(@Nullable Object aValue) {
        // NaN in a Double or a Float also counts as missing, not only null or a MissingValue.
        if (aValue == null || aValue instanceof MissingValue) {
            return true;
        }
        if (aValue instanceof Double d) {
            return Double.isNaN(d);
        }
        return aValue instanceof Float f && Float.isNaN(f);
    }

    /** Set the (virtual) size from outside */
    public void setSize(long aSize) {
        // This throws ArithmeticException when the size does not fit in an int.
        this.size = Math.toIntExact(aSize);
    }

    @Override
    public void setExpectedSize(int aLength) {
        // no action required (size is externally managed)
    }

    @Override
    public boolean canStore(@Nullable Object aValue) {
        if (value == null) {
            // A buffer holding null accepts only null.
            return aValue == null;
        }
        return value.equals(aValue);
    }

    @Override
    public boolean canStoreDouble(double aValue) {
        // Bit patterns are compared, so 0.0 and -0.0 differ and a NaN matches only the same NaN
        // bits.
        return (value instanceof Number num) && (Double.doubleToLongBits(num.doubleValue()) == Double.doubleToLongBits(aValue));
    }

    @Override
    public boolean canStoreLong(long aValue) {
        // The held value must equal aValue both as a long and as a double, so a held 2.7 does not
        // match 2.
        return (value instanceof Number num) && (num.longValue() == aValue) && (num.doubleValue() == (double) aValue);
    }

    @Override
    public void setValue(int aIndex, @Nullable Object aValue) throws IllegalArgumentException {
        if (!canStore(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        // Nothing is stored, because every index holds the same value; writing only extends the
        // size to the highest index plus one.
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public @Nullable Object getValue(int aIndex) {
        // Indexes at or beyond size throw IndexOutOfBoundsException, even though the value is the
        // same everywhere.
        Objects.checkIndex(aIndex, size);
        return value;
    }

    @Override
    public int hashCodeAt(int aIndex) {
        Objects.checkIndex(aIndex, size);
        return cachedHash;
    }

    @Override
    public void trimToSize() {
        // no action required
    }

    @Override
    public void setDoubleValue(int aIndex, double aValue) throws IllegalArgumentException {
        if (!canStoreDouble(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public void setLongValue(int aIndex, long aValue) throws IllegalArgumentException {
        if (!canStoreLong(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        size = Math.max(size, aIndex + 1);
    }

    @Override
    public double getValueAsDouble(int aIndex) {
        Objects.checkIndex(aIndex, size);
        if (value instanceof Number num) {
            return num.doubleValue();
        }
        // A null or non-numeric value reads as the double of the missing value, MIS_UNKNOWN if it
        // is not a MissingValue itself.
        return value instanceof MissingValue mv ? mv.asDouble() : MissingValue.MIS_UNKNOWN.asDouble();
    }

    @Override
    public long getValueAsLong(int aIndex) {
        Objects.checkIndex(aIndex, size);
        if (value instanceof Number num) {
            return num.longValue();
        }
        // A null, missing or non-numeric value reads as 0 here.
        return 0; // value is not numeric
    }

    @Override
    public boolean isMissing(int aIndex) {
        Objects.checkIndex(aIndex, size);
        return cachedMissing;
    }

    @Override
    public ColumnContent knownColumnContent() {
        // An empty buffer reports NO_ROWS instead of a constant.
        return size() == 0 ? ColumnContent.NO_ROWS : ColumnContent.ofConstant(value);
    }

    @Override
    public long getEstimatedMemoryBytes() {
        // only reference
        return 24;
    }

}
