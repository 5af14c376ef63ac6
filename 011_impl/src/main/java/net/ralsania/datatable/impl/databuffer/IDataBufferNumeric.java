/*
 * Adds primitive reads and writes to a buffer of numbers. The int, short and byte getters all
 * narrow getValueAsLong, and addValue appends through setLongValue.
 */
package net.ralsania.datatable.impl.databuffer;

/**
 * An {@link IDataBuffer} of numbers with primitive access.
 */
public interface IDataBufferNumeric extends IDataBuffer {

    boolean canStoreDouble(double aValue);

    boolean canStoreLong(long aValue);

    void setDoubleValue(int aIndex, double aValue) throws IllegalArgumentException;

    void setLongValue(int aIndex, long aValue) throws IllegalArgumentException;

    double getValueAsDouble(int aIndex);

    long getValueAsLong(int aIndex);

    default int getValueAsInt(int aIndex) {
        return (int) getValueAsLong(aIndex);
    }

    default short getValueAsShort(int aIndex) {
        return (short) getValueAsLong(aIndex);
    }

    default byte getValueAsByte(int aIndex) {
        // Narrowing keeps only the low bits: a stored 300 reads as 44 through this getter.
        return (byte) getValueAsLong(aIndex);
    }

    /** Appends a value at position {@link #size()}. */
    default void addValue(long aValue) throws IllegalArgumentException {
        // Each call writes at the current size, one past the last stored position.
        setLongValue(size(), aValue);
    }
}
