package net.ralsania.datatable.dictionary.house;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** Orders the installed versions of one dictionary type newest-first, by a key parsed from each
 * version string.
 *
 * <p>MedDRA and LOINC use dotted numbers; WHODrug a {@code Mon_YYYY} name; SNOMED and Neoplasm
 * {@code YYYYMMDD} / {@code YYYY-MM-DD} dates; MED-RT a {@code YYYY.MM.DD} date or dotted numbers;
 * UNII a {@code dMMMyyyy} date. Tokens whose key ties, or that do not fit their type's pattern, are
 * compared by their install date, then by the token itself.
 *
 * <p>Unparseable tokens (a month that is not a month, February 31st) get an empty key rather than
 * an exception, and sort after every parsed one.
 */
public final class DictionaryVersions {

    /** An installed version token, and a lookup for its install date. The date is a function
     * rather than a {@code LocalDate} because it is only consulted to break a tie, so callers can
     * pass a lookup that does no work until then. */
    public record Installed(String token, Function<String, @Nullable LocalDate> installDate) {}

    // The key of a token that does not fit its type's pattern
    static final long[] UNPARSEABLE = {};

    /**
     * Each part is at most nine digits, so Long.parseLong in dotted never overflows and never
     * throws once this pattern matches.
     */
    private static final Pattern DOTTED = Pattern.compile("\\d{1,9}(\\.\\d{1,9})*");

    private static final Pattern DOT = Pattern.compile("\\.");

    private static final Pattern MON_YYYY = Pattern.compile("([A-Za-z]{3})_(\\d{4})");

    /**
     * Two-digit groups keep parseInt from throwing; an impossible month or day is caught later, in
     * epochDay.
     */
    private static final Pattern YYYYMMDD = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

    private static final Pattern ISO_DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");

    private static final Pattern DOTTED_DATE = Pattern.compile("(\\d{4})\\.(\\d{2})\\.(\\d{2})");

    private static final Pattern D_MMM_YYYY = Pattern.compile("(\\d{1,2})([A-Za-z]{3})(\\d{4})");

    private DictionaryVersions() {}

    /** The installed tokens of this type, newest first. */
    public static List<String> order(String aType, List<Installed> aInstalled) {
        List<Keyed> keyed = new ArrayList<>(aInstalled.size());
        for (Installed i : aInstalled) {
            keyed.add(new Keyed(i.token(), parse(aType, i.token()), i));
        }
        // Keyed's natural order is oldest first; reversed gives newest first
        keyed.sort(Comparator.<Keyed>naturalOrder().reversed());
        List<String> out = new ArrayList<>(keyed.size());
        for (Keyed k : keyed) {
            out.add(k.token);
        }
        return out;
    }

    /** The most recent installed version of a type, or null when there are none. */
    @Nullable
    public static String mostRecent(String aType, List<Installed> aInstalled) {
        List<String> ordered = order(aType, aInstalled);
        // An empty list gives null. Otherwise this is the head of the full sort, so every token is
        // parsed even to find one.
        return ordered.isEmpty() ? null : ordered.get(0);
    }

    /** A version of one type, keyed for comparing: its parsed key (empty when the token does not
     * parse), the install date of the entry it came from and the token itself. */
    private static final class Keyed implements Comparable<Keyed> {

        private final String token;

        private final long[] key;

        /** The installed version this token came from; its install date is consulted only to
         * break a tie. */
        private final Installed installed;

        /** Looked up at most once, on first need. */
        private @Nullable LocalDate date;

        /**
         * This flag is kept separately because a lookup may return null. Testing date for null
         * would repeat the lookup on every comparison.
         */
        private boolean dateRead;

        Keyed(String aToken, long[] aKey, Installed aInstalled) {
            token = aToken;
            key = aKey;
            installed = aInstalled;
        }

        private @Nullable LocalDate date() {
            if (!dateRead) {
                date = installed.installDate().apply(token);
                dateRead = true;
            }
            return date;
        }

        /** Unparsed ranks below parsed, then by key, then undated below dated and by date, then
         * by token. */
        @Override
        public int compareTo(Keyed aOther) {
            boolean mineParsed = key.length > 0;
            boolean theirsParsed = aOther.key.length > 0;
            if (mineParsed != theirsParsed) {
                // Parsed ranks higher, so once order reverses the sort it comes first.
                return mineParsed ? 1 : -1;
            }
            // Two unparsed tokens skip the key and go straight to the install date.
            if (mineParsed) {
                // The comparison is lexicographic, then shorter first: [1, 2] < [1, 2, 0] < [1,
                // 3]. So "1.2" sorts as older than "1.2.0".
                int c = Arrays.compare(key, aOther.key);
                if (c != 0) {
                    return c;
                }
            }
            LocalDate mine = date();
            LocalDate theirs = aOther.date();
            if (mine != null && theirs != null) {
                int c = mine.compareTo(theirs);
                if (c != 0) {
                    return c;
                }
            } else if (mine != null || theirs != null) {
                return mine != null ? 1 : -1;
            }
            // Tokens come last, so two entries compare equal only when their tokens are equal.
            return token.compareTo(aOther.token);
        }

        @Override
        public boolean equals(@Nullable Object aOther) {
            // This matches compareTo, and it may run both install-date lookups.
            return aOther instanceof Keyed k && compareTo(k) == 0;
        }

        @Override
        public int hashCode() {
            // A compareTo of 0 implies equal tokens, so hashing the token keeps hashCode
            // consistent with equals.
            return token.hashCode();
        }
    }

    /** The version key of one token; empty for anything that does not fit the type's pattern. */
    static long[] parse(String aType, String aToken) {
        String token = aToken.trim();
        // Locale.ROOT keeps "LOINC" matching in locales where 'I' lower-cases differently, such as
        // Turkish.
        return switch (aType.toLowerCase(Locale.ROOT)) {
            case "meddra", "loinc"                               -> dotted(token);
            case "whodrug"                                       -> monYear(token);
            case "snomed"                                        -> date(YYYYMMDD, token);
            case "neoplasm"                                     -> date(ISO_DATE, token);
            // MED-RT: a YYYY.MM.DD date, else dotted numbers
            case "medrt"                                         -> {
                long[] d = date(DOTTED_DATE, token);
                // "2024.01.31" takes the date key. "3.2" does not fit the date pattern and is read
                // as dotted [3, 2].
                yield d.length > 0 ? d : dotted(token);
            }
            case "unii"                                          -> dayMonYear(token);
            // For an unknown type every token is unparsed, so the order falls to install date,
            // then token.
            default                                              -> UNPARSEABLE;
        };
    }

    /** {@code [year, month]} from a {@code Mon_YYYY} token. */
    private static long[] monYear(String aToken) {
        Matcher m = MON_YYYY.matcher(aToken);
        if (!m.matches()) {
            return UNPARSEABLE;
        }
        var month = month(m.group(1));
        // The year comes first so it dominates: "Mar_2024" → [2024, 3] ranks above "Sep_2023" →
        // [2023, 9].
        return month == null ? UNPARSEABLE : new long[] { Long.parseLong(m.group(2)), month.getValue() };
    }

    /** {@code [epoch day]} from a {@code dMMMyyyy} token. */
    private static long[] dayMonYear(String aToken) {
        Matcher m = D_MMM_YYYY.matcher(aToken);
        if (!m.matches()) {
            return UNPARSEABLE;
        }
        var month = month(m.group(2));
        return month == null
                ? UNPARSEABLE
                : epochDay(Integer.parseInt(m.group(3)), month.getValue(), Integer.parseInt(m.group(1)));
    }

    private static long[] dotted(String aToken) {
        if (!DOTTED.matcher(aToken).matches()) {
            return UNPARSEABLE;
        }
        // The limit -1 keeps trailing empty parts, but DOTTED already rules them out, so every
        // part parses.
        String[] parts = DOT.split(aToken, -1);
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Long.parseLong(parts[i]);
        }
        return out;
    }

    private static long[] date(Pattern aPattern, String aToken) {
        Matcher m = aPattern.matcher(aToken);
        if (!m.matches()) {
            return UNPARSEABLE;
        }
        return epochDay(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /** The epoch day, through {@link LocalDate}; an invalid date such as February 31st gives an
     * empty key instead of throwing. */
    private static long[] epochDay(int aYear, int aMonth, int aDay) {
        try {
            // One long per day, so a later date always compares greater.
            return new long[] { LocalDate.of(aYear, aMonth, aDay).toEpochDay() };
        } catch (DateTimeException e) {
            return UNPARSEABLE;
        }
    }

    private static @Nullable Month month(String aMon) {
        for (Month m : Month.values()) {
            // English short names with a case-insensitive match, so "MAR" and "mar" both parse
            // whatever the default locale.
            if (m.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).equalsIgnoreCase(aMon)) {
                return m;
            }
        }
        return null;
    }
}
