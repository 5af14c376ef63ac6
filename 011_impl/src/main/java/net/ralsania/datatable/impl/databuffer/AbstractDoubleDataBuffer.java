/*
 * Routes every write of a double-backed buffer into the subclass's setDoubleValue, and turns every
 * read of getValueAsDouble back into an object, a long or a hash. A missing value is written as
 * the double from MissingValue.asDouble. A NaN read back is reported as a MissingValue via
 * MissingValue.forNaN rather than as a Double.
 */
package net.ralsania.datatable.impl.databuffer;

import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Base of the {@link IDataBufferNumeric}s holding doubles ({@link DataBufferDouble}, {@link DataBufferFloat}): values
 * are stored through {@link #setDoubleValue} and read back through {@link #getValueAsDouble}, missing values as
 * marker NaNs.
 */
public abstract class AbstractDoubleDataBuffer extends AbstractNumericDataBuffer {

    @Override
    public void setValue(int aIndex, @Nullable Object aValue) throws IllegalArgumentException {
        // A null has no marker of its own and is stored as MIS_UNKNOWN's double; any other
        // MissingValue keeps its own.
        if (aValue == null || aValue instanceof MissingValue) {
            setDoubleValue(aIndex, (aValue == null ? MissingValue.MIS_UNKNOWN : (MissingValue) aValue).asDouble());
        } else if (aValue instanceof Number num) {
            setDoubleValue(aIndex, num.doubleValue());
        } else {
            // Text, booleans and other non-numbers are refused before anything is written.
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
    }

    @Override
    public void setValue(int aIndex, double aValue) throws IllegalArgumentException {
        setDoubleValue(aIndex, aValue);
    }

    @Override
    public void setLongValue(int aIndex, long aValue) throws IllegalArgumentException {
        // A refused long throws before setDoubleValue runs, so the buffer and its size stay
        // unchanged.
        if (!canStoreLong(aValue)) {
            throw new IllegalArgumentException("Invalid value: " + aValue);
        }
        setDoubleValue(aIndex, aValue);
    }

    @Override
    public long getValueAsLong(int aIndex) {
        // The cast truncates toward zero: 2.9 reads as 2, -2.9 as -2, and a NaN (missing) reads as
        // 0.
        return (long) getValueAsDouble(aIndex);
    }

    @Override
    public Object getValue(int aIndex) {
        double v = getValueAsDouble(aIndex);
        return Double.isNaN(v) ? MissingValue.forNaN(v) : v;
    }

    @Override
    public boolean isMissing(int aIndex) {
        // Every NaN counts as missing here, read straight from the primitive without boxing
        // through getValue.
        return Double.isNaN(getValueAsDouble(aIndex));
    }

    @Override
    public int hashCodeAt(int aIndex) {
        double v = getValueAsDouble(aIndex);
        // Missing values hash through MissingValue.hashCodeForNan, all other values through
        // Double.hashCode.
        return Double.isNaN(v) ? MissingValue.hashCodeForNan(v) : Double.hashCode(v);
    }
}
