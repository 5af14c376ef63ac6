package net.ralsania.datatable.merge;

import org.jspecify.annotations.Nullable;

/**
 * A join key column with a side-specific name.
 *
 * <p>{@code left} names the key on the left side (may carry a
 * {@code DS.COL} qualifier); {@code right} names the key on the right side.
 * Symmetric keys are simply {@code left == right}.
 *
 * @param left Key column name on the left side.
 * @param right Key column name on the right side.
 */
public record KeyColumn(String left, String right) {

    /** Symmetric key — same column name on both sides. */
    public static KeyColumn of(String aName) {
        // Both sides get the same name, which keyText then shows as a single name.
        return new KeyColumn(aName, aName);
    }

    /** Asymmetric key with separate names per side. */
    public static KeyColumn sided(String aLeft, String aRight) {
        return new KeyColumn(aLeft, aRight);
    }

    /**
     * @return The qualifier the {@link #left} name carries ({@code DS} of
     *         {@code DS.COL}), or {@code null} when it is a bare name.
     */
    public @Nullable String leftQualifier() {
        // Only the first dot counts, and it must come after position 0. For example, "DM.USUBJID"
        // gives "DM", "A.B.C" gives "A", and ".COL" or "COL" give null.
        final int dot = this.left.indexOf('.');
        return dot > 0 ? this.left.substring(0, dot) : null;
    }

}
