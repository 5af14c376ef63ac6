package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

/**
 * A reference to another column by name, e.g. the right side of a condition {@code A = B}.
 */
@Value
public class DataValueVariable implements IDataValue {

    /** the column name */
    @NonNull String value;

    @Override
    public String getValueAsString() {
        return value;
    }

    @Override
    public double getValueAsDouble() {
        return Double.NaN;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.VARIABLE;
    }

    @Override
    public boolean isMissingOrInvalid() {
        return false;
    }

    @Override
    public String toString() {
        return value;
    }
}
