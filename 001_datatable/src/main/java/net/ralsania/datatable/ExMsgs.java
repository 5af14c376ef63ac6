package net.ralsania.datatable;

/**
 * Texts of exceptions.
 */
public final class ExMsgs {

    private ExMsgs() {
        // utility class
    }

    /**
     * @return e.g. {@code "column index 5 out of bounds [0, 3)"}
     */
    public static String indexOutOfBounds(String aWhat, long aValue, long aMin, long aMaxExclusive) {
        return "%s index %d out of bounds [%d, %d)".formatted(aWhat, aValue, aMin, aMaxExclusive); //$NON-NLS-1$
    }
}
