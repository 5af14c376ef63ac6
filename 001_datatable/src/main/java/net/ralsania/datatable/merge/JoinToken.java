package net.ralsania.datatable.merge;

import org.jspecify.annotations.Nullable;

/**
 * Normalisation of a join-key token.
 * <p>Tokens are stripped; with numeric key resolution they are canonicalised
 * via {@link NumericKeyText} where possible.
 */
public final class JoinToken {

    private JoinToken() {
    }

    /**
     * Normalises a raw value to a join token.
     *
     * @param aRaw Raw value (null when absent).
     * @param aNumeric {@code true} for numeric canonicalisation.
     * @return {@code null} for {@code null}; otherwise the stripped token,
     *         replaced by its numeric canonical form when {@code aNumeric}
     *         and one exists.
     */
    public static @Nullable String normalize(@Nullable String aRaw, boolean aNumeric) {
        if (aRaw == null) {
            // Null stays null, so an absent value remains distinct from any token.
            return null;
        }
        // Stripping comes first, so " 42 " and "42" yield the same token.
        final var stripped = aRaw.strip();
        if (!aNumeric) {
            return stripped;
        }
        final var canonical = NumericKeyText.canonicalOrNull(stripped);
        // Falls back to the stripped text when no numeric canonical form exists, so non-numeric
        // keys still join by text.
        return canonical != null ? canonical : stripped;
    }

}
