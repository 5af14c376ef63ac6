package net.ralsania.datatable.values;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Missing value markers. Each carries a code byte: {@code 64} for the standard missing value {@code .}, {@code 65}
 * to {@code 90} for the special missing values {@code .A} to {@code .Z} and {@code 60} for the lowest one
 * {@code ._}, so the unsigned byte order is the SAS sort order. {@link #MIS_UNKNOWN} shows as {@code .} too.
 * In a double a marker is a NaN whose payload holds the code ({@link #asDouble()}, {@link #forNaN(double)}).
 */
public enum MissingValue {
    /** Standard missing value {@code .}. */
    MIS(64, "."),
    /** A value that could not be read or converted. */
    MIS_ERROR(0xFF, "ERROR"),
    /** No value at all (e.g. null). */
    MIS_UNKNOWN(0x3F, "."),
    /** R's {@code NA}. */
    NA(0x80, "NA"),
    MIS_UNDERSCORE(60, "._"),
    MIS_A(65, ".A"), MIS_B(66, ".B"), MIS_C(67, ".C"), MIS_D(68, ".D"), MIS_E(69, ".E"), MIS_F(70, ".F"),
    MIS_G(71, ".G"), MIS_H(72, ".H"), MIS_I(73, ".I"), MIS_J(74, ".J"), MIS_K(75, ".K"), MIS_L(76, ".L"),
    MIS_M(77, ".M"), MIS_N(78, ".N"), MIS_O(79, ".O"), MIS_P(80, ".P"), MIS_Q(81, ".Q"), MIS_R(82, ".R"),
    MIS_S(83, ".S"), MIS_T(84, ".T"), MIS_U(85, ".U"), MIS_V(86, ".V"), MIS_W(87, ".W"), MIS_X(88, ".X"),
    MIS_Y(89, ".Y"), MIS_Z(90, ".Z");

    /**
     * Quiet NaN with a tag in bits 37..44 that marks bits 29..36 as a marker code. Both lie in the part of the payload
     * a float keeps, so a marker survives a trip through float.
     */
    private static final long NAN_BASE = 0x7FF8_0000_0000_0000L | (0x5AL << 37);
    private static final int CODE_SHIFT = 29;

    private static final MissingValue[] BY_CODE = new MissingValue[256];
    private static final Map<String, MissingValue> BY_TEXT = new HashMap<>();

    static {
        for (MissingValue mv : values()) {
            BY_CODE[mv.code & 0xFF] = mv;
            BY_TEXT.putIfAbsent(mv.text, mv);
        }
    }

    private final byte code;
    private final String text;
    private final double nan;

    MissingValue(int aCode, String aText) {
        code = (byte) aCode;
        text = aText;
        nan = Double.longBitsToDouble(NAN_BASE | ((long) (aCode & 0xFF) << CODE_SHIFT));
    }

    /** @return the code byte (callers mask it with {@code 0xFF}) */
    public byte getValue() {
        return code;
    }

    /** @return the NaN that carries this marker */
    public double asDouble() {
        return nan;
    }

    /** @return a hash code that is the same in every run (unlike the identity hash of an enum) */
    public int hashCodeStable() {
        return 0x4D490000 | (code & 0xFF);
    }

    /** @return the display text, e.g. {@code .}, {@code .A} or {@code NA} */
    @Override
    public String toString() {
        return text;
    }

    /**
     * The marker a NaN carries; a NaN without a marker (e.g. {@link Double#NaN}) is {@link #MIS}.
     *
     * @param aValue a NaN
     * @return the marker
     */
    public static MissingValue forNaN(double aValue) {
        long bits = Double.doubleToRawLongBits(aValue) & Long.MAX_VALUE;
        if ((bits & ~(0xFFL << CODE_SHIFT)) == NAN_BASE) {
            MissingValue mv = BY_CODE[(int) (bits >>> CODE_SHIFT) & 0xFF];
            if (mv != null) {
                return mv;
            }
        }
        return MIS;
    }

    /** @return the stable hash of the marker a NaN carries ({@link #forNaN(double)}) */
    public static int hashCodeForNan(double aValue) {
        return forNaN(aValue).hashCodeStable();
    }

    /**
     * The marker with the given display text, e.g. {@code .}, {@code ._}, {@code .A} or {@code NA}.
     *
     * @param aText the text
     * @param aDefault returned when no marker has this text
     * @return the marker or {@code aDefault}
     */
    public static @Nullable MissingValue forValue(@Nullable String aText, @Nullable MissingValue aDefault) {
        MissingValue mv = aText == null ? null : BY_TEXT.get(aText);
        return mv != null ? mv : aDefault;
    }
}
