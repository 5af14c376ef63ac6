package net.ralsania.datatable.impl;

import lombok.Getter;

import net.ralsania.datatable.ColumnContent;
import net.ralsania.datatable.ColumnContentScan;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.ExMsgs;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Abstract base implementation of {@link IDataTable} providing shared infrastructure for concrete
 * table types.
 *
 * <p>Manages the {@link DataTableValueFormatter} for native-to-formatted value conversion,
 * enforces row-bounds checking, and implements thread-safe column-content caching with
 * generation-aware invalidation.
 */
public abstract class AbstractDataTable implements IDataTable {

    @Getter private DataTableMeta metaData;

    /**
     * Defaults to the root catalog. initFormatCatalog replaces the whole instance, so formats
     * cached for the old catalog are dropped with it.
     */
    protected DataTableValueFormatter formatter = new DataTableValueFormatter();

    // --- column-content cache (generation-aware) ---

    private final Object contentLock = new Object();

    /** Monotonic counter bumped by {@link #invalidateColumnContent()}. */
    private long ownContentGeneration;

    /** Cached snapshot, replaced under {@code contentLock}. */
    private @Nullable ColumnContent @Nullable [] contentCache;

    /** Generation of {@link #contentCache} (only meaningful once cache is populated). */
    private long contentCacheGeneration;

    /**
     * Set the table's metadata. Subclasses must call this in their constructor.
     *
     * @param aMetaData the table metadata, must not be {@code null}
     */
    protected final void setMetaData(final DataTableMeta aMetaData) {
        this.metaData = aMetaData;
    }

    /**
     * Returns the aggregated content generation for this table.
     *
     * <p>The total generation equals the sum of this table's own invalidation counter and
     * the result of {@link #sourceContentGeneration()}. This captures both local
     * invalidations and those originating from source tables. The value is monotonically
     * non-decreasing as long as each contributor is itself monotonic.
     *
     * @return the current aggregated content generation
     */
    @Override
    public long contentGeneration() {
        // The own counter is read under the lock because a plain long is not guaranteed to be read
        // atomically.
        final long own;
        synchronized (contentLock) {
            own = ownContentGeneration;
        }
        // sourceContentGeneration runs outside the lock, so subclasses can query source tables
        // without holding this table's lock.
        return own + sourceContentGeneration();
    }

    /**
     * Returns the content generation contributed by source tables.
     *
     * <p>The default implementation returns {@code 0}, meaning "no source contribution." The
     * returned value <strong>must be monotonically non-decreasing</strong> over the lifetime
     * of this table; otherwise the aggregated {@link #contentGeneration()} sum could go
     * backwards and break caching contracts.
     *
     * @return the source side of the generation aggregate
     */
    protected long sourceContentGeneration() {
        return 0L;
    }

    /**
     * Bumps this table's own content generation and drops the cached column snapshot.
     */
    protected final void invalidateColumnContent() {
        synchronized (contentLock) {
            // The bump and the cache drop happen in one critical section, so no reader sees the
            // old snapshot paired with the new generation.
            ++ownContentGeneration;
            contentCache = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ColumnContent getColumnContent(final int aColumn) throws IndexOutOfBoundsException {
        // Captured once before the lookup. A computed result is tagged with this value, not with a
        // later one.
        final long generation = contentGeneration();
        // fast path: cached snapshot of the current generation, else fall through to compute
        synchronized (contentLock) {
            final var cache = contentCache;
            // An out-of-range column or an unfilled slot falls through to compute, which throws
            // for a bad index.
            if (cache != null && contentCacheGeneration == generation
                    && aColumn >= 0 && aColumn < cache.length) {
                final var cached = cache[aColumn];
                if (cached != null) {
                    return cached;
                }
            }
        }
        // Computed outside the lock, so a slow scan does not block other columns or other callers.
        final var content = computeColumnContent(aColumn);
        final int columnCount = getColumnCount();
        // cache only when generation didn't advance during compute
        if (contentGeneration() == generation) {
            synchronized (contentLock) {
                var cache = contentCache;
                // An invalidation and another thread's caching can both happen between the check
                // above and this lock. For example, this call computed for generation 3 but the
                // cache now holds generation 4, so the newer array is kept.
                if (cache != null && contentCacheGeneration > generation) {
                    // a newer snapshot replaced ours while computing; leave it in place
                    return content;
                }
                // A missing or older array is replaced by an empty one, discarding every column
                // cached for an earlier generation.
                if (cache == null || contentCacheGeneration != generation) {
                    cache = new @Nullable ColumnContent[columnCount];
                    contentCache = cache;
                    contentCacheGeneration = generation;
                }
                // The array is sized from the column count read after compute, so the index is
                // checked again before storing.
                if (aColumn >= 0 && aColumn < cache.length) {
                    cache[aColumn] = content;
                }
            }
        }
        return content;
    }

    /**
     * Compute column content. Default implementation scans the column via
     * {@link ColumnContentScan}. The scan happens outside the cache lock so
     * blocking does not serialize concurrent callers of {@link #getColumnContent}.
     *
     * @param aColumn the zero-based column index
     * @return a freshly computed content snapshot
     * @throws IndexOutOfBoundsException if aColumn is out of range
     */
    protected ColumnContent computeColumnContent(final int aColumn) throws IndexOutOfBoundsException {
        return ColumnContentScan.scan(this, aColumn);
    }

    /**
     * Validates the given row index against this table's bounds and returns it unchanged.
     *
     * @param aRow the zero-based row index
     * @return {@code aRow}
     * @throws IndexOutOfBoundsException if {@code aRow < 0 || aRow >= getRowCount()}
     */
    protected long ensureValidRow(final long aRow) throws IndexOutOfBoundsException {
        final var rc = getRowCount();
        // The valid range is 0 to rowCount - 1. With zero rows, every index throws.
        if (aRow < 0 || aRow >= rc) {
            throw new IndexOutOfBoundsException(ExMsgs.indexOutOfBounds("row", aRow, 0L, rc));
        }
        return aRow;
    }

    /**
     * Initializes the internal {@link DataTableValueFormatter} with the supplied catalog.
     *
     * @param aFormatCatalog the format catalog to use, or {@code null} for none
     */
    public void setFormatCatalog(final @Nullable IFormatCatalog aFormatCatalog) {
        initFormatCatalog(aFormatCatalog);
    }

    /**
     * Replaces the {@link DataTableValueFormatter} with a new instance backed by the given catalog.
     *
     * @param aFormatCatalog the format catalog to use, or {@code null} for none
     */
    protected final void initFormatCatalog(final @Nullable IFormatCatalog aFormatCatalog) {
        this.formatter = new DataTableValueFormatter(aFormatCatalog);
    }

    /** {@inheritDoc} */
    @Override
    public @Nullable IFormatCatalog getFormatCatalog() {
        return formatter.getFormatCatalog();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Looks up the format for the column's metadata in the formatter's format catalog.
     *
     * @param aColumn the zero-based column index
     * @return the resolved format; never {@code null} (falls back to {@code ToStringFormat})
     */
    @Override
    public @Nullable IDataFormat getFormatAt(final int aColumn) {
        // The formatter caches the resolved format per column metadata. A catalog without a match
        // yields ToStringFormat.
        return formatter.getFormatFor(getMetaData().getColumn(aColumn));
    }

    /** {@inheritDoc} */
    @Override
    public DataValueFormatted getFormattedDataValue(final long aRow, final int aColumn) throws IndexOutOfBoundsException {
        final IDataValue nativeValue = getDataValue(aRow, aColumn, false);
        return formatter.getFormattedValue(getMetaData().getColumn(aColumn), nativeValue);
    }
}
