package net.ralsania.datatable.impl.databuffer;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * A growable, int-indexed store of cell values, the storage behind a cached column. Positions run from 0 to
 * {@link #size()} - 1; writing beyond the end extends the size.
 */
public interface IDataBuffer {

    /** @return the number of stored positions */
    int size();

    /** Reserves room for the given number of values (a hint). */
    void setExpectedSize(int aLength);

    /** @return whether {@link #setValue(int, Object)} accepts the value */
    boolean canStore(@Nullable Object aValue);

    void setValue(int aIndex, @Nullable Object aValue) throws IllegalArgumentException;

    void setValue(int aIndex, long aValue) throws IllegalArgumentException;

    void setValue(int aIndex, double aValue) throws IllegalArgumentException;

    @Nullable Object getValue(int aIndex);

    /** @return whether the value at the position is null, a {@link net.ralsania.datatable.values.MissingValue} or NaN */
    boolean isMissing(int aIndex);

    /** @return the value at the position as data value of the given column type */
    IDataValue getDataValue(int aIndex, DataValueType aType);

    /** @return a hash of the value at the position, stable across runs */
    int hashCodeAt(int aIndex);

    /** Drops unused capacity. */
    void trimToSize();

    /** Ends writing; the buffer may drop its write helpers and can only be read afterwards. */
    void complete();

    /** @return a buffer with the same content that needs less memory, or this buffer */
    IDataBuffer getCompressed();

    /** @return a rough estimate of the memory held */
    long getEstimatedMemoryBytes();

    /** @return the content of all values when it is known without a scan, else null */
    @Nullable ColumnContent knownColumnContent();
}
