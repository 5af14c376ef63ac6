package net.ralsania.datatable.impl.databuffer;

import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

public abstract class AbstractNumericDataBuffer extends AbstractDataBuffer implements IDataBufferNumeric {

    /**
     * Checks whether a value read back as double equals the minimum long or int value; such plain Numbers
     * are only read back as missing if the buffer reports them as missing.
     */
    static boolean isIntegerSentinel(double aValue) {
        // Both constants convert to double exactly (-2^63 and -2^31), so the == comparison is
        // exact.
        return aValue == Long.MIN_VALUE || aValue == Integer.MIN_VALUE;
    }

    @Override
    protected IDataValue createDataValue(int aPosition, DataValueType aValueType) {
        return switch (aValueType) {
            case DOUBLE -> {
                double v = getValueAsDouble(aPosition);
                if (Double.isNaN(v)) {
                    yield new DataValueMissing(MissingValue.forNaN(v));
                }
                // The sentinel test comes first, so isMissing and getValue are only called for
                // these two values. A real Long.MIN_VALUE that is not marked missing stays a
                // DataValueDouble.
                if (isIntegerSentinel(v) && isMissing(aPosition)
                        && getValue(aPosition) instanceof MissingValue mv) {
                    // stored integer MissingValue read back as double: keep its identity
                    yield new DataValueMissing(mv);
                }
                yield new DataValueDouble(v);
            }
            case LONG -> {
                if (!isMissing(aPosition)) {
                    yield new DataValueLong(getValueAsLong(aPosition));
                }
                Object raw = getValue(aPosition);
                // A null raw value becomes an unknown missing value. A missing entry that is not a
                // MissingValue falls back to the parent conversion.
                yield raw == null ? new DataValueMissing(MissingValue.MIS_UNKNOWN)
                        : raw instanceof MissingValue mv ? new DataValueMissing(mv)
                        : super.createDataValue(aPosition, aValueType);
            }
            default -> super.createDataValue(aPosition, aValueType);
        };
    }

}
