package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * A typed cell value. Implementations have value {@code equals}/{@code hashCode}.
 */
public interface IDataValue {

    /** @return the native value (String, Long, Double, Boolean, MissingValue, ComplexValue, ...) */
    @Nullable Object getValue();

    /** @return the value as text */
    String getValueAsString();

    /** @return the value as double, NaN when it has no numeric reading */
    double getValueAsDouble();

    /** @return the type of this value */
    DataValueType getType();

    /** @return whether this value is a missing marker or could not be read */
    boolean isMissingOrInvalid();
}
