/*
 * Holds non-null text as an immutable cell value; a numeric reading is attempted only when asked
 * for.
 */
package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

/**
 * A text value.
 */
@Value
public class DataValueString implements IDataValue {

    @NonNull String value;

    @Override
    public String getValueAsString() {
        return value;
    }

    @Override
    public double getValueAsDouble() {
        // Surrounding blanks are ignored, so " 3.5 " gives 3.5; text that does not parse,
        // including "", gives NaN instead of an exception.
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    public DataValueType getType() {
        return DataValueType.STRING;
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
