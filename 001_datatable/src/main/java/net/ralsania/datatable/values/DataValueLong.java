/*
 * Wraps a primitive long as an integral cell value; Lombok derives equality and hash from the
 * value field, and the value never counts as missing.
 */
package net.ralsania.datatable.values;

import lombok.EqualsAndHashCode;

/**
 * An integral value.
 */
@EqualsAndHashCode
public class DataValueLong implements IDataValueNumber {

    private final long value;

    public DataValueLong(long aValue) {
        value = aValue;
    }

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        return Long.toString(value);
    }

    /**
     * Widening to double rounds longs beyond 2^53 to a nearby representable double, e.g. 2^53 + 1
     * reads as 2^53.
     */
    @Override
    public double getValueAsDouble() {
        return value;
    }

    @Override
    public long getValueAsLong() {
        return value;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.LONG;
    }

    @Override
    public boolean isMissingOrInvalid() {
        return false;
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
