package net.ralsania.datatable.values;

import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A native value together with its formatted text. As an {@link IDataValue} it reads as the formatted text; its
 * type and missing state are those of the native value.
 */
@Value
public class DataValueFormatted implements IDataValue {

    @NonNull IDataValue nativeValue;
    @NonNull String formatted;

    @Override
    public @Nullable Object getValue() {
        return formatted;
    }

    @Override
    public String getValueAsString() {
        return formatted;
    }

    @Override
    public double getValueAsDouble() {
        return nativeValue.getValueAsDouble();
    }

    @Override
    public DataValueType getType() {
        return nativeValue.getType();
    }

    @Override
    public boolean isMissingOrInvalid() {
        return nativeValue.isMissingOrInvalid();
    }

    @Override
    public String toString() {
        return formatted;
    }
}
