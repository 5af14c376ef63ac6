package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * Comma-separated list encoding for cells.
 */
public final class ListCellEncoding {

    public static final String SEPARATOR = ", ";

    private ListCellEncoding() {
    }

    /**
     * Joins the elements with {@link #SEPARATOR}; null elements become empty entries.
     */
    public static String join(Iterable<? extends @Nullable Object> aElements) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object element : aElements) {
            // The separator goes only between elements, so an empty input gives "" and [a, null,
            // b] gives "a, , b".
            if (!first) {
                sb.append(SEPARATOR);
            }
            first = false;
            if (element != null) {
                sb.append(element);
            }
        }
        return sb.toString();
    }
}
