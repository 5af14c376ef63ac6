package net.ralsania.datatable.manager;

import java.util.List;

/**
 * Labels of values the active mapping did not resolve.
 *
 * @param values Unmatched labels; capped by the provider.
 * @param truncated {@code true} if the value count hit the provider's limit.
 *
 */
public record UnmappedValues(List<String> values, boolean truncated) {

    public UnmappedValues {
        // Immutable copy, so the record never changes; a null list or a null label throws
        // NullPointerException.
        values = List.copyOf(values);
    }

    /** Empty, non-truncated result. */
    public static final UnmappedValues NONE = new UnmappedValues(List.of(), false);

}
