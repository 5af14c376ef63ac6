/*
 * Holds a MissingValue marker as a cell value; Lombok makes it immutable with value equality and
 * rejects a null marker at construction.
 */
package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

/**
 * A missing value; {@link #getValue()} returns its {@link MissingValue} marker.
 */
@Value
public class DataValueMissing implements IDataValue {

    @NonNull MissingValue value;

    @Override
    public String getValueAsString() {
        return value.toString();
    }

    /**
     * Gives the marker's own NaN, whose payload carries the code, so MissingValue.forNaN recovers
     * .A rather than plain MIS.
     */
    @Override
    public double getValueAsDouble() {
        return value.asDouble();
    }

    @Override
    public DataValueType getType() {
        return DataValueType.MISSING;
    }

    @Override
    public boolean isMissingOrInvalid() {
        return true;
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
