/*
 * Wraps a primitive boolean as an immutable table value that is never missing; it boxes on
 * getValue, reads as "true" or "false" text, and Lombok derives equality from the single field.
 */
package net.ralsania.datatable.values;

import lombok.EqualsAndHashCode;

/**
 * A boolean value.
 */
@EqualsAndHashCode
public class DataValueBoolean implements IDataValue {

    private final boolean value;

    public DataValueBoolean(boolean aValue) {
        value = aValue;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        return Boolean.toString(value);
    }

    /** 1 for true, 0 for false. */
    @Override
    public double getValueAsDouble() {
        return value ? 1d : 0d;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.BOOLEAN;
    }

    @Override
    public boolean isMissingOrInvalid() {
        // The primitive field always holds true or false, so there is no missing or invalid state
        // to report.
        return false;
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
