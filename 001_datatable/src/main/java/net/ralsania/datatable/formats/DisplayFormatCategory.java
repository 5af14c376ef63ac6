package net.ralsania.datatable.formats;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Date/time classification of a column's display format.
 *
 * <p>
 * Two kinds of format are recognised:
 * </p>
 * <ul>
 * <li>the {@code Rdate} / {@code Rtimestamp} formats, the latter optionally followed by a bracketed
 *    part ({@code Rtimestamp[...]} or {@code Rtimestamp.[...]});</li>
 * <li>SAS date, datetime and time format names, matched by base name regardless of width,
 *    decimals and case.</li>
 * </ul>
 *
 * <p>
 * Character ({@code $}) formats and any other format are {@link #OTHER}.
 * </p>
 */
public enum DisplayFormatCategory {

    /** SAS date format. */
    DATE_SAS,
    /** SAS datetime format. */
    DATETIME_SAS,
    /** SAS time format. */
    TIME_SAS,
    /** {@code Rdate} format. */
    DATE_UNIX,
    /** {@code Rtimestamp} format. */
    DATETIME_UNIX,
    /** Not a date/time format. */
    OTHER;

    /**
     * Same key string as IDataFormat.META_DATA_TYPE; preservedKind reads the declared kind from
     * meta-table entries under this key.
     */
    private static final String META_KEY_DATA_TYPE = "dataType";
    private static final String META_KEY_DISPLAY_FORMAT = "displayFormat";

    /** SAS date format base names, including the separator variants of some families. */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> SAS_DATE_NAMES = roster(
            List.of("AFRDFDD", "AFRDFDE", "AFRDFDN", "AFRDFDWN", "AFRDFMN", "AFRDFMY", "AFRDFWDX", "AFRDFWKX",
                    "B8601DA", "CATDFDD", "CATDFDE", "CATDFDN", "CATDFDWN", "CATDFMN", "CATDFMY", "CATDFWDX",
                    "CATDFWKX", "CRODFDD", "CRODFDE", "CRODFDN", "CRODFDWN", "CRODFMN", "CRODFMY", "CRODFWDX",
                    "CRODFWKX", "CSYDFDD", "CSYDFDE", "CSYDFDN", "CSYDFDWN", "CSYDFMN", "CSYDFMY", "CSYDFWDX",
                    "CSYDFWKX", "DANDFDD", "DANDFDE", "DANDFDN", "DANDFDWN", "DANDFMN", "DANDFMY", "DANDFWDX",
                    "DANDFWKX", "DATE", "DAY", "DDMMYY", "DESDFDD", "DESDFDE", "DESDFDN", "DESDFDWN", "DESDFMN",
                    "DESDFMY", "DESDFWDX", "DESDFWKX", "DEUDFDD", "DEUDFDE", "DEUDFDN", "DEUDFDWN", "DEUDFMN",
                    "DEUDFMY", "DEUDFWDX", "DEUDFWKX", "DOWNAME", "E8601DA", "ENGDFDD", "ENGDFDE", "ENGDFDN",
                    "ENGDFDWN", "ENGDFMN", "ENGDFMY", "ENGDFWDX", "ENGDFWKX", "ESPDFDD", "ESPDFDE", "ESPDFDN",
                    "ESPDFDWN", "ESPDFMN", "ESPDFMY", "ESPDFWDX", "ESPDFWKX", "EURDFDD", "EURDFDE", "EURDFDN",
                    "EURDFDWN", "EURDFMN", "EURDFMY", "EURDFWDX", "EURDFWKX", "FINDFDD", "FINDFDE", "FINDFDN",
                    "FINDFDWN", "FINDFMN", "FINDFMY", "FINDFWDX", "FINDFWKX", "FRADFDD", "FRADFDE", "FRADFDN",
                    "FRADFDWN", "FRADFMN", "FRADFMY", "FRADFWDX", "FRADFWKX", "FRSDFDD", "FRSDFDE", "FRSDFDN",
                    "FRSDFDWN", "FRSDFMN", "FRSDFMY", "FRSDFWDX", "FRSDFWKX", "HDATE", "HEBDATE", "HUNDFDD",
                    "HUNDFDE", "HUNDFDN", "HUNDFDWN", "HUNDFMN", "HUNDFMY", "HUNDFWDX", "HUNDFWKX", "IS8601DA",
                    "ITADFDD", "ITADFDE", "ITADFDN", "ITADFDWN", "ITADFMN", "ITADFMY", "ITADFWDX", "ITADFWKX",
                    "JDATEMD", "JDATEMDW", "JDATEMNW", "JDATEMON", "JDATEQRW", "JDATEQTR", "JDATESEM", "JDATESMW",
                    "JDATEWK", "JDATEYDW", "JDATEYM", "JDATEYMD", "JDATEYMW", "JNENGO", "JNENGOW", "JULDATE",
                    "JULDAY", "JULIAN", "MACDFDD", "MACDFDE", "MACDFDN", "MACDFDWN", "MACDFMN", "MACDFMY", "MACDFWDX",
                    "MACDFWKX", "MINGUO", "MMDDYY", "MMYY", "MONNAME", "MONTH", "MONYY", "NENGO", "NLDATE", "NLDATEL",
                    "NLDATEM", "NLDATEMD", "NLDATEMDL", "NLDATEMDM", "NLDATEMDS", "NLDATEMN", "NLDATES", "NLDATEW",
                    "NLDATEWN", "NLDATEYM", "NLDATEYML", "NLDATEYMM", "NLDATEYMS", "NLDATEYQ", "NLDATEYQL",
                    "NLDATEYQM", "NLDATEYQS", "NLDATEYR", "NLDATEYW", "NLDDFDD", "NLDDFDE", "NLDDFDN", "NLDDFDWN",
                    "NLDDFMN", "NLDDFMY", "NLDDFWDX", "NLDDFWKX", "NORDFDD", "NORDFDE", "NORDFDN", "NORDFDWN",
                    "NORDFMN", "NORDFMY", "NORDFWDX", "NORDFWKX", "POLDFDD", "POLDFDE", "POLDFDN", "POLDFDWN",
                    "POLDFMN", "POLDFMY", "POLDFWDX", "POLDFWKX", "PTGDFDD", "PTGDFDE", "PTGDFDN", "PTGDFDWN",
                    "PTGDFMN", "PTGDFMY", "PTGDFWDX", "PTGDFWKX", "QTR", "QTRR", "RSTDODB", "RSTDODS", "RSTDOMN",
                    "RSTDOMY", "RUSDFDD", "RUSDFDE",
                    "RUSDFDN", "RUSDFDWN", "RUSDFMN", "RUSDFMY", "RUSDFWDX", "RUSDFWKX", "SLODFDD", "SLODFDE",
                    "SLODFDN", "SLODFDWN", "SLODFMN", "SLODFMY", "SLODFWDX", "SLODFWKX", "SVEDFDD", "SVEDFDE",
                    "SVEDFDN", "SVEDFDWN", "SVEDFMN", "SVEDFMY", "SVEDFWDX", "SVEDFWKX", "WEEKDATE", "WEEKDATX",
                    "WEEKDAY", "WEEKU", "WEEKV", "WEEKW", "WORDDATE", "WORDDATX", "XYYMMDD", "YEAR", "YYMM",
                    "YYMMDD", "YYMON", "YYQ", "YYQR", "YYQZ", "YYWEEKU", "YYWEEKV", "YYWEEKW"),
            // six-letter families, each followed by one of the separator letters below
            List.of("DDMMYY", "MMDDYY", "YYMMDD"),
            "BCDNPS",
            // shorter families, each followed by one of the separator letters below
            List.of("MMYY", "YYMM", "YYQ", "YYQR"), "CDNPS");
    /** SAS datetime format base names. */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> SAS_DATETIME_NAMES =
            Set.of("AFRDFDT", "B8601DN", "B8601DT", "B8601DX", "B8601DZ", "CATDFDT", "CRODFDT", "CSYDFDT", "DANDFDT",
                    "DATEAMPM", "DATETIME", "DESDFDT", "DEUDFDT", "DTDATE", "DTMONYY", "DTWKDATX",
                    "DTYEAR", "DTYYQC", "E8601DN", "E8601DT", "E8601DX", "E8601DZ", "ENGDFDT", "ESPDFDT", "EURDFDT",
                    "FINDFDT", "FRADFDT", "FRSDFDT", "HUNDFDT", "IS8601DN", "IS8601DT", "IS8601DZ", "ITADFDT",
                    "JDATEYT", "JDATEYTW", "JNENGOT", "JNENGOTW", "MACDFDT", "MDYAMPM", "NLDATM",
                    "NLDATMAP", "NLDATMDT", "NLDATML", "NLDATMM", "NLDATMMD", "NLDATMMDL", "NLDATMMDM", "NLDATMMDS",
                    "NLDATMMN", "NLDATMS", "NLDATMTM", "NLDATMTZ", "NLDATMW", "NLDATMWN", "NLDATMWZ", "NLDATMYM",
                    "NLDATMYML", "NLDATMYMM", "NLDATMYMS", "NLDATMYQ", "NLDATMYQL", "NLDATMYQM", "NLDATMYQS", "NLDATMYR", "NLDATMYW",
                    "NLDATMZ", "NLDDFDT", "NORDFDT", "POLDFDT", "PTGDFDT", "RUSDFDT", "SLODFDT", "SVEDFDT", "TWMDY",
                    "UNXEPOCH", "B8601LX", "E8601LX");
    /** SAS time format base names. */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> SAS_TIME_NAMES = Set.of("B8601LZ", "B8601TM", "B8601TX", "B8601TZ", "E8601LZ", "E8601TM",
            "E8601TX", "E8601TZ", "HHMM", "HOUR", "IS8601LZ", "IS8601TM", "IS8601TZ", "JTIMEH", "JTIMEHM", "JTIMEHMS",
            "JTIMEHW", "JTIMEMW", "JTIMESW", "MMSS", "NLTIMAP", "NLTIME", "TIME", "TIMEAMPM", "TOD");
    /** SAS time format base names recognised by {@link #isSasUnwrappedTime(String)}. */
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> SAS_UNWRAPPED_TIME_NAMES = Set.of("TIME", "MMSS", "HHMM",
            "HOUR", "B8601LZ", "B8601TM", "B8601TX", "B8601TZ", "E8601LZ", "E8601TM", "E8601TX", "E8601TZ",
            "IS8601LZ", "IS8601TM", "IS8601TZ", "JTIMEH", "JTIMEHM", "JTIMEHMS", "JTIMEHW", "JTIMEMW", "JTIMESW");

    /**
     * Classifies a display format into a date/time category.
     *
     * @param aDisplayFormat the format string, may be <code>null</code>.
     * @return the category, never <code>null</code>; {@link #OTHER} when the format does not
     *    denote a date, datetime or time format.
     */
    public static DisplayFormatCategory classify( @Nullable String aDisplayFormat ) {
        // Null and blank formats stop here, so neither classifyR nor classifySas ever sees empty
        // text.
        if (aDisplayFormat == null || aDisplayFormat.isBlank()) {
            return OTHER;
        }
        String format = aDisplayFormat.trim();
        // Rdate/Rtimestamp are checked first, so those names win even if a SAS list ever held
        // them; "Rtimestamp[...]" would not parse as a SAS spec anyway.
        DisplayFormatCategory resolved = classifyR(format);
        if (resolved != OTHER) {
            return resolved;
        }
        return classifySas(format);
    }

    /**
     * Classifies a column.
     *
     * <p>
     * Only {@link DataValueType#LONG} and {@link DataValueType#DOUBLE} columns are considered; a
     * kind declared through the column's meta table takes precedence over its display format.
     * </p>
     *
     * @param aColumn the column.
     * @return the category; {@link #OTHER} for any other storage type or a non date/time format.
     */
    public static DisplayFormatCategory classify( DataTableColumnMeta aColumn ) {
        // Any other storage type gives OTHER without reading the meta table, so a declared kind on
        // such a column is ignored.
        DataValueType type = aColumn.getType();
        if (type != DataValueType.LONG && type != DataValueType.DOUBLE) {
            return OTHER;
        }
        // A declared kind overrides the display format: meta dataType "TIME" with format DATE9.
        // gives TIME_SAS.
        DisplayFormatCategory preserved = preservedKind(aColumn);
        if (preserved != OTHER) {
            return preserved;
        }
        return classify(displayFormatOf(aColumn));
    }

    /**
     * The date/time kind a column declares through the {@value #META_KEY_DATA_TYPE} entries of its
     * meta table.
     *
     * @param aColumn the column.
     * @return the declared date/time kind, or {@link #OTHER} when it declared none.
     */
    public static DisplayFormatCategory preservedKind( DataTableColumnMeta aColumn ) {
        Object[] table = aColumn.getMetaTable();
        if (table == null) {
            return OTHER;
        }
        // the last enum entry wins; without one, the first string entry is used
        Enum<?> lastConstant = null;
        String firstText = null;
        // Walks key/value pairs; the length - 1 bound skips a trailing key with no value, and an
        // empty table runs no pass.
        for (int i = 0; i < table.length - 1; i = i + 2) {
            if (META_KEY_DATA_TYPE.equals(table[i])) {
                if (table[i + 1] instanceof Enum<?> e) {
                    lastConstant = e;
                } else {
                    // Values that are neither Enum nor String are ignored.
                    if (firstText == null && table[i + 1] instanceof String s) {
                        // A blank first string is kept as "", which blocks later strings and maps
                        // to OTHER unless an enum entry is present.
                        firstText = s.trim();
                    }
                }
            }
        }
        // The enum's name() is used, not toString(), so any enum whose constant is named DATE,
        // DATETIME or TIME matches.
        String token = (lastConstant != null) ? lastConstant.name() : firstText;
        if (token == null) {
            return OTHER;
        }

        // Locale.ROOT keeps case folding independent of the default locale; a declared kind is
        // only ever a SAS category, never a Unix one.
        return switch (token.toUpperCase(Locale.ROOT)) {
            case "DATE" -> DATE_SAS;
            case "DATETIME" -> DATETIME_SAS;
            case "TIME" -> TIME_SAS;
            default -> OTHER;
        };
    }

    /**
     * Whether the base name of {@code aDisplayFormat} is one of {@link #SAS_UNWRAPPED_TIME_NAMES}.
     *
     * @param aDisplayFormat the raw format string, may be <code>null</code>.
     * @return <code>true</code> for a listed SAS time format.
     */
    public static boolean isSasUnwrappedTime( @Nullable String aDisplayFormat ) {
        String base = sasBaseName(aDisplayFormat);
        return base != null && SAS_UNWRAPPED_TIME_NAMES.contains(base);
    }

    /**
     * The SAS format base names belonging to a category.
     *
     * @param aCategory the category; non-SAS categories yield an empty set.
     * @return the unmodifiable set of base names in that category.
     */
    public static Set<String> sasFormatNames( DisplayFormatCategory aCategory ) {
        // The returned sets are the shared static ones and cannot be modified; DATE_UNIX,
        // DATETIME_UNIX and OTHER get a new empty set.
        return switch (aCategory) {
            case DATE_SAS -> SAS_DATE_NAMES;
            case DATETIME_SAS -> SAS_DATETIME_NAMES;
            case TIME_SAS -> SAS_TIME_NAMES;
            default -> Set.of();
        };
    }

    /**
     * Builds an unmodifiable set from a fixed list of base names and two groups of families that are
     * widened by a separator letter.
     */
    private static Set<String> roster( List<String> aNames, List<String> aSixLetterFamilies, String aSixLetters,
            List<String> aFiveLetterFamilies, String aFiveLetters ) {
        // A HashSet drops duplicates, such as a family name also listed among the fixed names.
        Set<String> names = new HashSet<>(aNames);
        addSeparatorVariants(names, aSixLetterFamilies, aSixLetters);
        addSeparatorVariants(names, aFiveLetterFamilies, aFiveLetters);
        // Wrapped so callers of sasFormatNames cannot change the set used by classify.
        return Collections.unmodifiableSet(names);
    }

    /**
     * Adds every {@code <family><letter>} combination of the given families.
     */
    private static void addSeparatorVariants( Set<String> aNames, List<String> aFamilies, String aLetters ) {
        for (String family : aFamilies) {
            for (int i = 0; i < aLetters.length(); i++) {
                // For example, family "MMYY" with letters "CDNPS" adds MMYYC, MMYYD, MMYYN, MMYYP
                // and MMYYS.
                aNames.add(family + aLetters.charAt(i));
            }
        }
    }

    /**
     * The display format of a column, falling back to its {@value #META_KEY_DISPLAY_FORMAT} metadata.
     */
    private static @Nullable String displayFormatOf( DataTableColumnMeta aColumn ) {
        // The column's own non-blank format wins; the meta entry is consulted only otherwise, and
        // only when it is a non-blank String.
        String fmt = aColumn.getDisplayFormat();
        if (fmt != null && !fmt.isBlank()) {
            return fmt;
        }
        Object meta = aColumn.getMetaData(META_KEY_DISPLAY_FORMAT);
        return (meta instanceof String s && !s.isBlank()) ? s : null;
    }

    private static DisplayFormatCategory classifyR( String aFormat ) {
        // Case-insensitive with an optional trailing period: "RDATE" and "rdate." both match.
        if (aFormat.equalsIgnoreCase("Rdate")
                || aFormat.equalsIgnoreCase("Rdate.")) {
            return DATE_UNIX;
        }
        String lower = aFormat.toLowerCase(Locale.ROOT);
        if (lower.equals("rtimestamp") || lower.equals("rtimestamp.")) {
            return DATETIME_UNIX;
        }
        // Rtimestamp[...] / Rtimestamp.[...] carry a bracketed part
        if (lower.startsWith("rtimestamp[") && aFormat.endsWith("]")) {
            return DATETIME_UNIX;
        }
        if (lower.startsWith("rtimestamp.[") && aFormat.endsWith("]")) {
            return DATETIME_UNIX;
        }
        return OTHER;
    }

    private static DisplayFormatCategory classifySas( String aFormat ) {
        // Width and decimals are dropped, so "date9." and "DATE11." both look up "DATE"; the sets
        // hold upper-case names.
        String upper = sasBaseName(aFormat);
        if (upper == null) {
            return OTHER;
        }
        // Sets are tried in date, datetime, time order, so a name in more than one set takes the
        // first match.
        if (SAS_DATE_NAMES.contains(upper)) {
            return DATE_SAS;
        }
        if (SAS_DATETIME_NAMES.contains(upper)) {
            return DATETIME_SAS;
        }
        if (SAS_TIME_NAMES.contains(upper)) {
            return TIME_SAS;
        }
        return OTHER;
    }

    /**
     * The upper-cased SAS base name of a format (no width/decimals), or <code>null</code> for a
     * blank format, one that does not parse, or a character ({@code $}) format.
     */
    private static @Nullable String sasBaseName( @Nullable String aFormat ) {
        if (aFormat == null || aFormat.isBlank()) {
            return null;
        }
        // A spec like "20." parses with an empty name, which the check below turns into null.
        FormatSpec spec = FormatSpec.getFormatSpec(aFormat.trim());
        if (spec == null) {
            return null;
        }
        String base = spec.getName();
        // Character formats such as "$CHAR10." give null, so they are never classified as date or
        // time.
        if (base == null || base.isEmpty() || base.charAt(0) == '$') {
            return null;
        }
        return base.toUpperCase(Locale.ROOT);
    }

    /**
     * @return <code>true</code> for every category but {@link #OTHER}.
     */
    public boolean isDateTimeKind() {
        return this != OTHER;
    }

    /**
     * @return <code>true</code> for the SAS categories.
     */
    public boolean isSasEpoch() {
        return this == DATE_SAS || this == DATETIME_SAS || this == TIME_SAS;
    }

    /**
     * @return <code>true</code> for the {@code Rdate}/{@code Rtimestamp} categories.
     */
    public boolean isUnixEpoch() {
        return this == DATE_UNIX || this == DATETIME_UNIX;
    }

}
