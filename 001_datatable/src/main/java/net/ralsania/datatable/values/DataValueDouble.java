package net.ralsania.datatable.values;

import lombok.EqualsAndHashCode;

/**
 * A floating point value.
 */
@EqualsAndHashCode
public class DataValueDouble implements IDataValueNumber {

    private final double value;

    public DataValueDouble(double aValue) {
        value = aValue;
    }

    /** Turns -0.0 into 0.0; every other value (NaN payloads included) is returned unchanged. */
    public static double dropZeroSign(double aValue) {
        return aValue == 0d ? 0d : aValue;
    }

    /** The form in which a double is stored: without the sign of zero; NaN payloads are kept. */
    public static double normalizeForStore(double aValue) {
        return dropZeroSign(aValue);
    }

    /** Whether the value survives a round trip through float unchanged (NaN payloads included). */
    public static boolean isFloatExact(double aValue) {
        return Double.doubleToRawLongBits((float) aValue) == Double.doubleToRawLongBits(aValue);
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        return DataValueSupport.toCleanText(value);
    }

    @Override
    public double getValueAsDouble() {
        return value;
    }

    @Override
    public long getValueAsLong() {
        return (long) value;
    }

    @Override
    public DataValueType getType() {
        return DataValueType.DOUBLE;
    }

    /** A NaN is a missing value that carries no marker. */
    @Override
    public boolean isMissingOrInvalid() {
        return Double.isNaN(value);
    }

    @Override
    public String toString() {
        return getValueAsString();
    }
}
