package net.ralsania.datatable.formats;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * Whether a column's metadata <em>declares</em> it a plain integer — from its native type or from
 * its display format.
 */
public final class DeclaredNumericType {

    /** Native types that are never treated as integer. */
    private static final Set<String> DSJ_NON_INTEGER = Set.of("float", "double", "decimal");

    private static final String DSJ_INTEGER = "integer";

    /**
     * A plain integer display format: a width, optionally prefixed by one of the listed format
     * names, followed by a dot and only zeros (e.g. {@code 8.}, {@code F4.0}).
     */
    private static final Pattern PLAIN_INTEGER_FORMAT =
            Pattern.compile("(?:[1-9]\\d*|(?:F|Z|COMMA|COMMAX|DOLLAR|DOLLARX|NLNUM|NUMX)\\d*)\\.0*");

    private DeclaredNumericType() {
    }

    /**
     * Whether {@code aColumn}'s <b>metadata</b> declares a plain integer; column values are not
     * consulted.
     */
    public static boolean isInteger(DataTableColumnMeta aColumn) {
        return declaration(aColumn) != null;
    }

    /**
     * The integer declaration of {@code aColumn} — native {@code dataType} first, else a
     * {@linkplain #isPlainIntegerFormat plain} display format — or {@code null} if it is not
     * declared an integer.
     */
    public static @Nullable String declaration(DataTableColumnMeta aColumn) {
        String nativeType = aColumn.getNativeType();
        // An exact, case-sensitive "integer" native type wins before the format is looked at.
        if (DSJ_INTEGER.equals(nativeType)) {
            return "dataType " + DSJ_INTEGER;
        }
        // A non-integer native type overrides an integer-looking format, e.g. "double" with format
        // "8." yields null.
        if (nativeType != null && DSJ_NON_INTEGER.contains(nativeType)) {
            return null;
        }
        // Any other or missing native type falls through to the display format.
        String format = aColumn.getDisplayFormat();
        return format == null || !isPlainIntegerFormat(format) ? null : "format " + format.strip();
    }

    /** Whether {@code aFormat} is a {@linkplain #PLAIN_INTEGER_FORMAT plain integer format}
     *  (case-insensitive, surrounding whitespace ignored). */
    public static boolean isPlainIntegerFormat(@Nullable String aFormat) {
        // Matching happens after upper-casing, so "f4.0" matches. "8.2" fails because only zeros
        // may follow the dot, and "0." fails because a bare width must start with 1-9.
        return aFormat != null && PLAIN_INTEGER_FORMAT.matcher(aFormat.strip().toUpperCase(Locale.ROOT)).matches();
    }
}
