/*
 * Converts arbitrary objects into typed IDataValue wrappers, either through one converter per
 * DataValueType or through getAs, which dispatches on the requested type. Every converter returns
 * the shared nullValueMissing instance for null input. Input that cannot be parsed, has the wrong
 * type or would lose precision gets valueInvalidMissing instead of an exception. These two marker
 * fields are the only state, and their setters affect every later call. valuesEqual compares the
 * values held inside two wrappers.
 */
package net.ralsania.datatable.values;

import java.math.BigDecimal;
import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class DataValueHelper {

    /**
     * The same instance is returned for each null input, so replacing it through the setter
     * changes what all later null conversions yield.
     */
    private @Getter @Setter DataValueMissing nullValueMissing = new DataValueMissing(MissingValue.MIS_UNKNOWN);
    private @Getter @Setter DataValueMissing valueInvalidMissing = new DataValueMissing(
        MissingValue.MIS_ERROR);

    public IDataValue getAsString(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }
        if (aValue instanceof String string) {
            return new DataValueString(string);
        }
        return new DataValueString(aValue.toString());
    }

    public IDataValue getAsLong(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }

        if (aValue instanceof Number number) {
            if ((number instanceof Long) || (number instanceof Integer) || (number instanceof Short)
                || (number instanceof Byte)) {
                return new DataValueLong(number.longValue());
            }
            // longValueExact throws for a fractional or out-of-range value, which exactLong maps
            // to valueInvalidMissing: 2.0 becomes 2, while 2.5 is rejected.
            if (number instanceof BigDecimal bd) {
                return exactLong(bd);
            }
            if (number instanceof BigInteger bi) {
                return exactLong(new BigDecimal(bi));
            }

            // Only whole numbers inside the long range convert without loss
            double d = number.doubleValue();
            // NaN is tested first because every comparison with NaN is false. 3.5 differs from
            // rint's 4.0 and is rejected. The upper bound is exactly 2^63, because (double)
            // Long.MAX_VALUE also rounds to 2^63, so 2^63 is rejected while -2^63 passes.
            // Infinities fall outside the bounds.
            if (Double.isNaN(d)
                || Double.compare(d, Math.rint(d)) != 0
                || d < Long.MIN_VALUE
                || d >= -(double) Long.MIN_VALUE) {
                return valueInvalidMissing;
            }
            return new DataValueLong((long) d);
        }

        try {
            // Other objects are parsed from toString, so "42" gives 42, while "4.0" or " 42" fail
            // and become valueInvalidMissing.
            return new DataValueLong(Long.parseLong(aValue.toString()));
        } catch (Exception e) {
            return valueInvalidMissing;
        }
    }

    private IDataValue exactLong(BigDecimal aValue) {
        try {
            return new DataValueLong(aValue.longValueExact());
        } catch (ArithmeticException _) {
            return valueInvalidMissing;
        }
    }

    public IDataValue getAsDouble(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }
        if (aValue instanceof Number number) {
            return new DataValueDouble(number.doubleValue());
        }

        try {
            return new DataValueDouble(Double.parseDouble(aValue.toString()));
        } catch (Exception e) {
            return valueInvalidMissing;
        }
    }

    public IDataValue getAsBoolean(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }

        if (aValue instanceof Boolean bool) {
            return new DataValueBoolean(bool);
        }

        final String text;
        // A RuntimeException from toString is caught so that a misbehaving object yields
        // valueInvalidMissing.
        try {
            text = aValue.toString();
        } catch (RuntimeException _) {
            return valueInvalidMissing;
        }

        // Only "true" and "false" are accepted, ignoring case, so "yes" or "1" become
        // valueInvalidMissing.
        if ("true".equalsIgnoreCase(text)) {
            return new DataValueBoolean(true);
        }
        if ("false".equalsIgnoreCase(text)) {
            return new DataValueBoolean(false);
        }

        return valueInvalidMissing;
    }

    public IDataValue getAsComplex(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }

        if (aValue instanceof ComplexValue cx) {
            return new DataValueComplex(cx);
        }

        return valueInvalidMissing;
    }

    public IDataValue getAsMissing(Object aValue) {
        if (aValue == null) {
            return nullValueMissing;
        }

        if (aValue instanceof MissingValue mv) {
            return new DataValueMissing(mv);
        }

        return valueInvalidMissing;
    }

    public IDataValue getAs(Object aValue, DataValueType aType) {
        // Null is rejected here before dispatch because the VARIABLE and OTHER branches call no
        // converter that checks for null.
        if (aValue == null) {
            return nullValueMissing;
        }

        return switch (aType) {
            case STRING -> getAsString(aValue);
            case LONG -> getAsLong(aValue);
            case DOUBLE -> getAsDouble(aValue);
            case BOOLEAN -> getAsBoolean(aValue);
            case COMPLEX -> getAsComplex(aValue);
            case MISSING -> getAsMissing(aValue);
            case VARIABLE -> new DataValueVariable(aValue.toString());
            case OTHER -> new DataValueOther(aValue);
        };
    }

    public static boolean valuesEqual(@Nullable IDataValue aValue1, @Nullable IDataValue aValue2) {
        // A null wrapper and a wrapper holding null count as equal to each other. Otherwise the
        // first wrapped value's equals decides.
        if (aValue1 == null || aValue1.getValue() == null) {
            return aValue2 == null || aValue2.getValue() == null;
        }

        if (aValue2 == null || aValue2.getValue() == null) {
            return false;
        }
        return aValue1.getValue().equals(aValue2.getValue());
    }
}
