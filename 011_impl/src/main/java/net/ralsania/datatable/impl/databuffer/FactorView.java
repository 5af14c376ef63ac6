package net.ralsania.datatable.impl.databuffer;

import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

/**
 * Read access to the distinct values (levels) of a factor buffer; see {@link DataBufferFactory#asFactor(IDataBuffer)}.
 */
public interface FactorView {

    int getUniqueValuesCount();

    /** @return the level as double for a numeric factor, empty for any other factor */
    OptionalDouble getUniqueDoubleValueAt(int aIndex);

    @Nullable Object getUniqueValueAt(int aIndex);
}
