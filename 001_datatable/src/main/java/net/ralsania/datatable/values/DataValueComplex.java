package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

/**
 * A complex number value.
 */
@Value
public class DataValueComplex implements IDataValue {

    @NonNull ComplexValue value;

    @Override
    public String getValueAsString() {
        return value.toString();
    }

    /** The real part when the imaginary part is zero, otherwise NaN. */
    @Override
    public double getValueAsDouble() {
        return value.imaginary() == 0d ? value.real() : Double.NaN;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.COMPLEX;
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
