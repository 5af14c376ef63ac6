package net.ralsania.datatable.values;

/**
 * The types of {@link IDataValue}s.
 */
public enum DataValueType {
    STRING, LONG, DOUBLE, BOOLEAN, COMPLEX, MISSING, VARIABLE, OTHER
}
