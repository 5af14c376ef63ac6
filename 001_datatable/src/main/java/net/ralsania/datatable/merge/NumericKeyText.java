package net.ralsania.datatable.merge;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Canonical text of numeric join keys, so that e.g. {@code "1"}, {@code "01"}, {@code "1.0"} and
 * {@code "1E0"} join as the same key.
 */
public final class NumericKeyText {

    /** Plain decimal numbers with an optional exponent; no NaN, infinity or hex. */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private NumericKeyText() {
    }

    /**
     * @param aText the stripped key text
     * @return the canonical form (plain notation, no trailing zeros, zero without sign), or
     *         {@code null} when the text is no number.
     */
    public static @Nullable String canonicalOrNull(String aText) {
        if (aText == null || !DECIMAL.matcher(aText).matches()) {
            return null;
        }
        try {
            BigDecimal bd = new BigDecimal(aText);
            return bd.signum() == 0 ? "0" : bd.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException | ArithmeticException ex) {
            // An exponent out of range has no canonical form.
            return null;
        }
    }
}
