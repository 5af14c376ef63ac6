package net.ralsania.datatable.merge;

import java.util.Locale;

/**
 * Expected key multiplicity at a merge.
 */
public enum Cardinality {

    /** 1:1. */
    ONE_TO_ONE("1:1", true, true),

    /** 1:n. */
    ONE_TO_MANY("1:n", true, false),

    /** n:1. */
    MANY_TO_ONE("n:1", false, true),

    /** n:m (unbounded on either side). */
    MANY_TO_MANY("n:m", false, false)

    ;

    /** Canonical token. */
    private final String text;

    /** Left side has at most one row per key. */
    private final boolean leftUnique;

    /** Right side has at most one row per key. */
    private final boolean rightUnique;

    Cardinality(String aText, boolean aLeftUnique, boolean aRightUnique) {
        this.text = aText;
        this.leftUnique = aLeftUnique;
        this.rightUnique = aRightUnique;
    }

    public String text() {
        return this.text;
    }

    public boolean leftUnique() {
        return this.leftUnique;
    }

    public boolean rightUnique() {
        return this.rightUnique;
    }

    /**
     * @param aText Token as written.
     * @return Parsed cardinality (case/whitespace-insensitive).
     * @throws IllegalArgumentException On an unknown token.
     */
    public static Cardinality parse(String aText) {
        // Strip and Locale.ROOT make " N:M " parse as MANY_TO_MANY whatever the default locale is;
        // a null token throws NullPointerException.
        String t = aText.strip().toLowerCase(Locale.ROOT);
        for (Cardinality c : values()) {
            // Only the canonical tokens 1:1, 1:n, n:1 and n:m match; any other spelling falls
            // through to the exception.
            if (c.text.equals(t)) {
                return c;
            }
        }
        throw new IllegalArgumentException(
                "Unknown cardinality '" + aText + "' — expected 1:1, 1:n, n:1 or n:m");
    }

}
