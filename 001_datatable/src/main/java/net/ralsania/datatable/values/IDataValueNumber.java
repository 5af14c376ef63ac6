package net.ralsania.datatable.values;

/**
 * A numeric {@link IDataValue}.
 */
public interface IDataValueNumber extends IDataValue {

    @Override
    double getValueAsDouble();

    /** @return the value as long (a double is truncated) */
    long getValueAsLong();
}
