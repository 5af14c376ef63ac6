package net.ralsania.datatable.values;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.jspecify.annotations.Nullable;

/**
 * Conversion, cleaning and ordering of {@link IDataValue}s.
 */
public class DataValueSupport {

    /** Rounding applied to doubles to drop binary noise: 15 significant digits. */
    public static final MathContext MC_RND = new MathContext(15, RoundingMode.HALF_EVEN);

    private static final DataValueHelper HELPER = new DataValueHelper();

    public DataValueSupport() {
        // stateless
    }

    /**
     * Wraps a raw cell value as a data value of the given type. A {@link MissingValue}, a NaN or an
     * {@link IDataValue} keep what they are; other values are converted by {@link DataValueHelper#getAs}.
     */
    public static IDataValue getAsDataValue(@Nullable Object aValue, DataValueType aType) {
        if (aValue instanceof IDataValue dv) {
            return dv;
        }
        if (aValue instanceof MissingValue mv) {
            return new DataValueMissing(mv);
        }
        if (aValue instanceof Double d && d.isNaN()) {
            return new DataValueMissing(MissingValue.forNaN(d));
        }
        if (aValue instanceof Float f && f.isNaN()) {
            return new DataValueMissing(MissingValue.forNaN(f));
        }
        return HELPER.getAs(aValue, aType);
    }

    /** @return the missing marker of the value (a NaN without marker counts as {@link MissingValue#MIS}), else null */
    public static @Nullable MissingValue getMissingValue(@Nullable IDataValue aValue) {
        if (aValue instanceof DataValueFormatted dvf) {
            return getMissingValue(dvf.getNativeValue());
        }
        if (aValue == null) {
            return null;
        }
        Object v = aValue.getValue();
        if (v instanceof MissingValue mv) {
            return mv;
        }
        return v instanceof Double d && d.isNaN() ? MissingValue.forNaN(d) : null;
    }

    /** @return whether the value is null, missing, invalid or a zero-length string */
    public static boolean isEmptyOrMissing(@Nullable IDataValue aValue) {
        if (aValue instanceof DataValueFormatted dvf) {
            aValue = dvf.getNativeValue();
        }
        return aValue == null || aValue.isMissingOrInvalid()
                || (aValue.getValue() instanceof String s && s.isEmpty());
    }

    /** @return the value with a double rounded by {@link #getAsDoubleCleaned(double)}; other values unchanged */
    public static @Nullable IDataValue getCleanedValue(@Nullable IDataValue aValue) {
        if (aValue instanceof DataValueDouble dvd && !dvd.isMissingOrInvalid()) {
            return new DataValueDouble(getAsDoubleCleaned(dvd.getValueAsDouble()));
        }
        return aValue;
    }

    /** Rounds a double to {@link #MC_RND} and drops the sign of zero; NaN and infinities stay as they are. */
    public static double getAsDoubleCleaned(double aValue) {
        if (Double.isNaN(aValue) || Double.isInfinite(aValue)) {
            return aValue;
        }
        return DataValueDouble.dropZeroSign(new BigDecimal(aValue).round(MC_RND).doubleValue());
    }

    /** Text of a cleaned double without a needless fraction, e.g. 2.0 gives "2" and 0.1+0.2 gives "0.3". */
    public static String toCleanText(double aValue) {
        if (Double.isNaN(aValue)) {
            return MissingValue.forNaN(aValue).toString();
        }
        if (Double.isInfinite(aValue)) {
            return Double.toString(aValue);
        }
        BigDecimal bd = new BigDecimal(aValue).round(MC_RND).stripTrailingZeros();
        if (bd.signum() == 0) {
            return "0";
        }
        // plain notation only where it stays short
        int exp = bd.precision() - bd.scale() - 1;
        return exp >= -7 && exp < 21 ? bd.toPlainString() : Double.toString(bd.doubleValue());
    }

    /** @return the value a new cell of the type holds: "" for strings, {@link MissingValue#MIS} otherwise */
    public static IDataValue defaultForType(DataValueType aType) {
        return aType == DataValueType.STRING ? new DataValueString("") : new DataValueMissing(MissingValue.MIS);
    }

    /**
     * Orders values: null first, then missing values by their code byte, then the present values. Numbers compare
     * numerically, booleans, strings and complex values by their natural order, values of different kinds by type
     * and then by text. Formatted values compare by their native values.
     */
    public int compare(@Nullable IDataValue aValue1, @Nullable IDataValue aValue2) {
        if (aValue1 instanceof DataValueFormatted dvf) {
            aValue1 = dvf.getNativeValue();
        }
        if (aValue2 instanceof DataValueFormatted dvf) {
            aValue2 = dvf.getNativeValue();
        }
        if (aValue1 == null || aValue2 == null) {
            return aValue1 == aValue2 ? 0 : (aValue1 == null ? -1 : 1);
        }
        MissingValue mis1 = getMissingValue(aValue1);
        MissingValue mis2 = getMissingValue(aValue2);
        if (mis1 != null || mis2 != null) {
            if (mis1 == null || mis2 == null) {
                return mis1 == null ? 1 : -1;
            }
            return Integer.compare(mis1.getValue() & 0xFF, mis2.getValue() & 0xFF);
        }
        if (aValue1 instanceof IDataValueNumber n1 && aValue2 instanceof IDataValueNumber n2) {
            if (aValue1.getType() == DataValueType.LONG && aValue2.getType() == DataValueType.LONG) {
                return Long.compare(n1.getValueAsLong(), n2.getValueAsLong());
            }
            return Double.compare(n1.getValueAsDouble(), n2.getValueAsDouble());
        }
        Object v1 = aValue1.getValue();
        Object v2 = aValue2.getValue();
        if (v1 instanceof Boolean b1 && v2 instanceof Boolean b2) {
            return Boolean.compare(b1, b2);
        }
        if (v1 instanceof String s1 && v2 instanceof String s2 && aValue1.getType() == aValue2.getType()) {
            return s1.compareTo(s2);
        }
        if (v1 instanceof ComplexValue c1 && v2 instanceof ComplexValue c2) {
            int res = Double.compare(c1.real(), c2.real());
            return res != 0 ? res : Double.compare(c1.imaginary(), c2.imaginary());
        }
        int res = aValue1.getType().compareTo(aValue2.getType());
        return res != 0 ? res : aValue1.getValueAsString().compareTo(aValue2.getValueAsString());
    }
}
