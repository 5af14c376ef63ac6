package net.ralsania.datatable.impl.merge;

import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.view.IDataTableView;

/**
 * Lazy random-access view of a key match: one row per base row, mapped to the
 * first matching key row, computed when the accessor is pulled.
 *
 * <p>Holds the {@link KeyedMatcher} and reports the base row count; the
 * <code>getRealRow</code> contract - out-of-range throws, in-range computes the
 * first matching row. The most recent pull is cached, so pulling the same row
 * repeatedly evaluates the match once.
 */
public final class KeyMatchLazyView implements IDataTableView {
    private static final long EMPTY_CACHE = -1L;

    private final KeyedMatcher matcher;
    private final long baseRows;
    /**
     * Holds base row and matched row in one volatile long. A read sees a consistent pair, so
     * concurrent pulls cannot mix the two halves.
     */
    private volatile long cache = EMPTY_CACHE;

    /**
     * A lazy view over the key-matching of {@code aMatcher}.
     *
     * @param aMatcher {@link KeyedMatcher} computing matches of base and supplement table.
     * @param aBaseRows Row count of the base table.
     */
    public KeyMatchLazyView(final KeyedMatcher aMatcher, final long aBaseRows) {
        matcher = aMatcher;
        baseRows = aBaseRows;
    }

    @Override
    public long getRowCount(final IDataTable aTable) {
        return baseRows;
    }

    @Override
    public long getRealRow(final IDataTable aTable, final long aRow)
        throws IndexOutOfBoundsException {
        if (aRow < 0 || aRow >= baseRows) {
            throw new IndexOutOfBoundsException(
                ExMsgs.indexOutOfBounds("row", aRow, 0L, baseRows));
        }
        final int baseRow = (int) aRow;
        final long c = cache;
        if (c != EMPTY_CACHE && (int) (c >> 32) == baseRow) {
            // The low half read back as int restores the matched row, negative values included.
            return (int) c;
        }
        final int keyRow = matcher.firstMatchOf(baseRow, matcher.newKey());
        // base row in the high half, matched row in the low half
        cache = ((long) baseRow) << 32 | (keyRow & 0xFFFFFFFFL);
        return keyRow;
    }
}
