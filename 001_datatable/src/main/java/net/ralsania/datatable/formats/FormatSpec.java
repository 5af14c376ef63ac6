package net.ralsania.datatable.formats;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * Name, width and decimals of a format specification.
 */
@Getter
@AllArgsConstructor
@ToString
@Builder
public class FormatSpec {
    private static final System.Logger LOGGER = System.getLogger(FormatSpec.class.getName());
    /**
     * Group 1 is an optional $ plus a name that must end in a letter or underscore, so trailing
     * digits fall to the width. For example, "$ANYf5.2" gives $ANYF, 5 and 2, and "E8601DA10."
     * gives E8601DA and 10. A digit-only head like "8601." gives an empty name with width 8601.
     */
    private static final Pattern FORMAT_NAME_PATTERN = Pattern.compile("(\\$?(([a-z_][a-z_0-9]*)?[a-z_])?)(\\d*)\\.(\\d*)"
            , Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private final String name;
    private final int width;
    private final int decimals;

    /**
     * Parse format specification from a string like $.d, $w., $w.d, FORMAT.d, FORMAT., FORMATw., FORMATw.d (uppercase or lowercase).
     * A missing <code>.</code> is appended before parsing.
     * 
     * @param aFullName the full format name, eg. <code>$ANYf5.2</code>
     * @return a format spec or <code>null</code> if the full name is not a valid format spec.
     */
    @Nullable
    public static FormatSpec getFormatSpec(@Nullable String aFullName) {
        if (aFullName == null) {
            return null;
        }
        // A period anywhere, even inside brackets, suppresses the append; "DATE9" is parsed as
        // "DATE9.".
        if ( !(aFullName.indexOf('.') >= 0) ) {
            aFullName = aFullName + ".";
        }
        Matcher m = FORMAT_NAME_PATTERN.matcher(aFullName);
        // matches() needs the whole string, so "DATE9.2x" gives null.
        if ( !m.matches() ) {
            return null;
        }
        String widthStr = m.group(4);
        String decimalsStr = m.group(5);
        String baseName = m.group(1);
        if (baseName == null) {
            baseName = "";
        } else {
            baseName = baseName.toUpperCase( Locale.ROOT );
        }
        int width = 0;
        int decimals = 0;
        // Empty digits ("DATE.") or digits beyond the int range fail to parse and leave the width
        // at 0; decimals behave the same below.
        try {
            width = Integer.parseInt(widthStr);
        } catch (Exception e) {
            LOGGER.log( System.Logger.Level.TRACE, "invalid format spec width: {0}", aFullName );
        }
        try {
            decimals = Integer.parseInt(decimalsStr);// default: 0
        } catch (Exception e) {
            LOGGER.log( System.Logger.Level.TRACE, "invalid format spec decimals: {0}", aFullName );
        }
        
        return builder().name(baseName).width(width).decimals(decimals).build();
    }

    /**
     * Whether the raw format string denotes a <em>character</em> format, i.e. one
     * carrying the leading {@code $} flag.
     *
     * @param aFormat the raw format string, may be <code>null</code>.
     * @return <code>true</code> if the stripped format starts with {@code $}.
     */
    public static boolean isCharacterFormat(@Nullable String aFormat) {
        // Only a leading $ counts, after stripping: "  $CHAR8." is true.
        return aFormat != null && aFormat.strip().startsWith("$");
    }

    /**
     * Whether a raw format string fits a column of the given storage kind.
     *
     * @param aFormat the raw format string, may be <code>null</code>/blank.
     * @param aCharacterColumn <code>true</code> for a character column, <code>false</code> for a
     *    numeric one.
     * @return <code>true</code> if absent or blank, or if it is a character format exactly when the
     *    column is a character column.
     */
    public static boolean fitsStorage(@Nullable String aFormat, boolean aCharacterColumn) {
        // A missing or blank format fits both character and numeric columns.
        if (aFormat == null || aFormat.isBlank()) {
            return true;
        }
        return isCharacterFormat(aFormat) == aCharacterColumn;
    }
}
