/*
 * Wraps any object not covered by the other value types; its text is the object's toString and it
 * never counts as missing.
 */
package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

/**
 * A value of any other class.
 */
@Value
public class DataValueOther implements IDataValue {

    @NonNull Object value;

    @Override
    public String getValueAsString() {
        return value.toString();
    }

    /**
     * Any Number reads through doubleValue; every other object has no numeric reading and yields
     * NaN.
     */
    @Override
    public double getValueAsDouble() {
        return value instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.OTHER;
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
