package net.ralsania.datatable.impl.databuffer;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Base of the buffers: keeps the size and supplies the conversions every buffer shares.
 */
public abstract class AbstractDataBuffer implements IDataBuffer {

    /** Largest array length that is safe to request. */
    private static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

    /** Number of positions in use: the highest written index plus one. */
    protected int size;

    /**
     * The length an array grows to: the old length plus the larger of both growths, or at least the minimum growth
     * where that exceeds the safe maximum.
     *
     * @throws OutOfMemoryError when even the minimum growth overflows
     */
    static int newLength(int aOldLength, int aMinGrowth, int aPrefGrowth) {
        int prefLength = aOldLength + Math.max(aMinGrowth, aPrefGrowth);
        if (0 < prefLength && prefLength <= SOFT_MAX_ARRAY_LENGTH) {
            return prefLength;
        }
        int minLength = aOldLength + aMinGrowth;
        if (minLength < 0) {
            throw new OutOfMemoryError("Required array length " + aOldLength + " + " + aMinGrowth + " is too large");
        }
        return Math.max(minLength, SOFT_MAX_ARRAY_LENGTH);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void setValue(int aIndex, long aValue) throws IllegalArgumentException {
        setValue(aIndex, (Object) aValue);
    }

    @Override
    public void setValue(int aIndex, double aValue) throws IllegalArgumentException {
        setValue(aIndex, (Object) aValue);
    }

    @Override
    public boolean isMissing(int aIndex) {
        Object v = getValue(aIndex);
        return v == null || v instanceof MissingValue || (v instanceof Double d && d.isNaN())
                || (v instanceof Float f && f.isNaN());
    }

    @Override
    public IDataValue getDataValue(int aIndex, DataValueType aType) {
        return createDataValue(aIndex, aType);
    }

    /**
     * Converts the value at the position: null becomes {@link MissingValue#MIS_UNKNOWN}, anything else goes through
     * {@link DataValueSupport#getAsDataValue(Object, DataValueType)}.
     */
    protected IDataValue createDataValue(int aIndex, DataValueType aType) {
        Object v = getValue(aIndex);
        return v == null ? new DataValueMissing(MissingValue.MIS_UNKNOWN) : DataValueSupport.getAsDataValue(v, aType);
    }

    @Override
    public void complete() {
        trimToSize();
    }

    @Override
    public IDataBuffer getCompressed() {
        return this;
    }

    @Override
    public @Nullable ColumnContent knownColumnContent() {
        return null;
    }
}
