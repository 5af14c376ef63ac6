package net.ralsania.datatable.manager.jdbc;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Checks whether a {@link java.util.regex} pattern can be evaluated by the database like the
 * data browser evaluates it, and strips non-capturing groups from a pattern.
 *
 * <p>A pattern using a construct the database would evaluate differently is refused, so the
 * condition stays with the browser.</p>
 */
public final class RegexSupport {

    /**
     * Escapes let through by the check.
     */
    private static final String ALLOWED_ESCAPES = "\\.*+?()[]{}|^$-/dDwWsStnrf";

    /**
     * Escapes let through for POSIX patterns: those of {@link #ALLOWED_ESCAPES} without
     * {@code \t}, {@code \n}, {@code \r} and {@code \f}.
     */
    private static final String POSIX_ESCAPES = "\\.*+?()[]{}|^$-/dDwWsS";

    private RegexSupport() {
        // utility class
    }

    /**
     * Checks whether the pattern uses java.util.regex constructs that the database either
     * evaluates differently or not at all.
     *
     * @param aRegex the pattern
     * @param aPosix whether the database interprets the pattern on the POSIX grammar
     * @throws JdbcRefusedException if the pattern is invalid or uses constructs that lead to
     *                              different results in the database
     */
    public static void validate(String aRegex, boolean aPosix) throws JdbcRefusedException {
        String allowed;
        try {
            // Compiling first refuses malformed patterns with Java's own message; the scan below
            // then works on a pattern Java accepts.
            Pattern.compile(aRegex);
            allowed = aPosix ? POSIX_ESCAPES : ALLOWED_ESCAPES;
        } catch (PatternSyntaxException e) {
            throw new JdbcRefusedException("Invalid regular expression: " + e.getDescription(), e);
        }
        boolean inClass = false;
        int i = 0;
        int n = aRegex.length();
        while (i < n) {
            char c = aRegex.charAt(i);
            if (c == '\\') {
                if (i + 1 >= n) {
                    throw refuse(aRegex, "a trailing backslash");
                }
                char e = aRegex.charAt(i + 1);
                if (aPosix && inClass) {
                    // escapes inside POSIX bracket expressions are literal
                    throw refuse(aRegex, "an escape inside a character class");
                }
                // Anything not listed is refused, e.g. \1, \b, \p and \Q. In POSIX mode \t, \n, \r
                // and \f are refused too.
                if (allowed.indexOf(e) < 0) {
                    throw refuse(aRegex, "the escape \\" + e);
                }
                // Skipping the escaped character keeps \[ and \( from opening a class or group.
                i += 2;
                continue;
            }
            if (inClass) {
                if (c == ']') {
                    inClass = false;
                } else if (c == '[' || (c == '&' && i + 1 < n && aRegex.charAt(i + 1) == '&')) {
                    // java.util.regex classes nest and intersect
                    throw refuse(aRegex, "a nested character class or class intersection");
                }
                i++;
                continue;
            }
            if (c == '[') {
                inClass = true;
                // The caret is stepped over so a ] right after [^ is also seen as leading, e.g.
                // [^]a].
                if (i + 1 < n && aRegex.charAt(i + 1) == '^') {
                    i++;
                }
                // a leading ] is literal
                if (i + 1 < n && aRegex.charAt(i + 1) == ']') {
                    i++;
                }
            } else if (c == '(' && i + 1 < n && aRegex.charAt(i + 1) == '?') {
                // only (?: is let through
                if (i + 2 >= n || aRegex.charAt(i + 2) != ':') {
                    throw refuse(aRegex, "a look-around, named group, atomic group or inline flag (?\u2026)");
                }
                // Together with i++ below, this moves past "(?:" so the colon is not scanned on
                // its own.
                i += 2;
            } else if ((c == '*' || c == '+' || c == '?' || c == '}') && i + 1 < n && aRegex.charAt(i + 1) == '+') {
                // *+ ++ ?+ }+ are possessive quantifiers
                throw refuse(aRegex, "a possessive quantifier");
            }
            i++;
        }
    }

    /**
     * Turns non-capturing groups {@code (?:} into plain groups {@code (}, leaving escapes and
     * character classes untouched.
     *
     * @param aRegex the pattern
     * @return the pattern without non-capturing groups
     */
    public static String withoutNonCapturingGroups(String aRegex) {
        // The result is never longer than the input.
        var sb = new StringBuilder(aRegex.length());
        boolean inClass = false;
        int i = 0;
        int n = aRegex.length();
        while (i < n) {
            char c = aRegex.charAt(i);
            // Escapes are copied in pairs, so \( followed by ?: is left alone. A lone trailing
            // backslash falls through and is copied as is.
            if (c == '\\' && i + 1 < n) {
                sb.append(c).append(aRegex.charAt(i + 1));
                i += 2;
                continue;
            }
            if (inClass) {
                // The first unescaped ] after the opening bracket and any leading ] ends the class.
                inClass = c != ']';
            } else if (c == '[') {
                inClass = true;
                // A leading ], also after [^, is literal and copied with the opening bracket.
                int j = i + 1;
                if (j < n && aRegex.charAt(j) == '^') {
                    j++;
                }
                if (j < n && aRegex.charAt(j) == ']') {
                    j++;
                }
                sb.append(aRegex, i, j);
                i = j;
                continue;
            } else if (c == '(' && aRegex.startsWith("?:", i + 1)) {
                // drop the "?:" after the opening parenthesis
                sb.append('(');
                i += 3;
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static JdbcRefusedException refuse(String aRegex, String aConstruct) {
        return new JdbcRefusedException("The regular expression \"" + aRegex
                + "\" uses " + aConstruct
                + ", which the database cannot evaluate like the data browser.");
    }
}
