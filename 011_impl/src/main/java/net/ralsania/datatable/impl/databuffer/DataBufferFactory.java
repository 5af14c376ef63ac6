package net.ralsania.datatable.impl.databuffer;

import java.util.Optional;
import java.util.OptionalDouble;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Chooses the buffer implementation for a value range or a column type.
 */
public final class DataBufferFactory {

    private static final DataBufferFactory INSTANCE = new DataBufferFactory();

    private DataBufferFactory() {
    }

    public static DataBufferFactory get() {
        return INSTANCE;
    }

    /**
     * A buffer for whole numbers from {@code aMin} to {@code aMax}: bit-packed with as few bits as the range needs,
     * shifted by {@code aMin} when the range does not start at 0.
     *
     * @throws IllegalArgumentException when the range is inverted or needs 64 bits
     */
    public IDataBufferNumeric createForRange(long aMin, long aMax) throws IllegalArgumentException {
        if (aMax < aMin) {
            throw new IllegalArgumentException("Invalid range %d..%d".formatted(aMin, aMax));
        }
        DataBufferXBit bits = DataBufferXBit.createForValueCount(aMax - aMin + 1);
        return aMin == 0 ? bits : new AdjustingDataBuffer(bits, aMin);
    }

    /**
     * A buffer to be filled with the values of a column of the given type: a factor of doubles for DOUBLE columns,
     * a factor of objects for all others. {@link IDataBuffer#getCompressed()} turns them into a denser form once
     * filled.
     */
    public IDataBuffer createForType(DataValueType aType) {
        return aType == DataValueType.DOUBLE ? new DataBufferFactorDouble() : new DataBufferFactor();
    }

    /** @return a view of the distinct values when the buffer is a factor buffer, else empty */
    public Optional<FactorView> asFactor(IDataBuffer aBuffer) {
        if (aBuffer instanceof DataBufferFactor f) {
            return Optional.of(new FactorView() {
                @Override
                public int getUniqueValuesCount() {
                    return f.getUniqueValuesCount();
                }

                @Override
                public OptionalDouble getUniqueDoubleValueAt(int aIndex) {
                    return OptionalDouble.empty();
                }

                @Override
                public @Nullable Object getUniqueValueAt(int aIndex) {
                    return f.getUniqueValueAt(aIndex);
                }
            });
        }
        if (aBuffer instanceof DataBufferFactorDouble f) {
            return Optional.of(new FactorView() {
                @Override
                public int getUniqueValuesCount() {
                    return f.getUniqueValuesCount();
                }

                @Override
                public OptionalDouble getUniqueDoubleValueAt(int aIndex) {
                    return OptionalDouble.of(f.getUniqueDoubleValueAt(aIndex));
                }

                @Override
                public Object getUniqueValueAt(int aIndex) {
                    return f.getUniqueValueAt(aIndex);
                }
            });
        }
        return Optional.empty();
    }
}
