package net.ralsania.datatable.exporter;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Produces unique, trimmed member names, truncating to an optional maximum length <b>before</b>
 * de-duplicating. The comparison is case-insensitive ({@code toLowerCase} with
 * {@link Locale#ROOT} is used).
 *
 * <p>Pass {@code aMaxLength} as {@code 0} (or less) for "no length limit" — names are then only trimmed
 * and de-duplicated.</p>
 */
public final class MemberNameUniquifier {
    /** Upper bound (exclusive) of the numeric suffix tried before giving up on finding a free member name. */
    private static final int MAX_SUFFIX = 1000;

    /** The maximum member-name length, or {@code 0} for no limit. */
    private final int maxLength;
    /**
     * Holds lower-cased names, so "Visit" and "VISIT" collide.
     */
    private final Set<String> taken = new HashSet<>();

    public MemberNameUniquifier(int aMaxLength) {
        // A negative limit becomes 0, which means no limit.
        this.maxLength = Math.max(aMaxLength, 0);
    }

    /** Trim and truncate {@code aName}, de-duplicate it against the names issued so far, and remember
     * the result. @throws IllegalStateException if no free suffix below {@code MAX_SUFFIX} is found. */
    public String unique(String aName) {
        String base = truncate(aName, maxLength);
        if (taken.add(base.toLowerCase(Locale.ROOT))) {
            return base;
        }
        // Collision: append the smallest _<n> suffix not yet taken, shortening the base so the
        // result stays within the maximum length.
        for (int suffix = 2; suffix < MAX_SUFFIX; suffix++) {
            String suffixStr = "_" + suffix;
            // With maxLength 8, base "ABCDEFGH" and suffix "_10", the budget is 5, giving
            // "ABCDE_10".
            int budget = maxLength == 0 ? Integer.MAX_VALUE : maxLength - suffixStr.length();
            // Reached when maxLength is no larger than the suffix, e.g. maxLength 2 with "_2".
            if (budget < 1) {
                break; // the suffix alone no longer leaves room for the base
            }
            String candidate = truncate(base, budget) + suffixStr;
            if (taken.add(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not find a unique member name for: " + aName);
    }

    private static String truncate(String aName, int aBudget) {
        String trimmed = aName.trim();
        // Trims again because the cut can leave trailing spaces.
        String cut = aBudget > 0 && trimmed.length() > aBudget ? trimmed.substring(0, aBudget) : trimmed;
        return cut.trim();
    }
}
