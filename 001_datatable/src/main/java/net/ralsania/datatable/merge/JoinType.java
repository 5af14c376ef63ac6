package net.ralsania.datatable.merge;

import java.util.Locale;

/**
 * Join flavour of a merge operand.
 */
public enum JoinType {

    /** Inner join. */
    INNER("inner"),

    /** Left join. */
    LEFT("left")

    ;

    /** Canonical token. */
    private final String text;

    JoinType(String aText) {
        this.text = aText;
    }

    public String text() {
        return this.text;
    }

    /**
     * @param aText Token as written.
     * @return Parsed join type (case/whitespace-insensitive).
     * @throws IllegalArgumentException On an unknown token.
     */
    public static JoinType parse(String aText) {
        // Same normalisation as Cardinality.parse: " LEFT " parses as LEFT, and Locale.ROOT keeps
        // it independent of the default locale.
        String t = aText.strip().toLowerCase(Locale.ROOT);
        for (JoinType jt : values()) {
            if (jt.text.equals(t)) {
                return jt;
            }
        }
        // Only inner and left exist; "right" or "outer" fail here.
        throw new IllegalArgumentException(
                "Unknown join type '" + aText + "' — expected inner or left");
    }

}
