package net.ralsania.datatable.impl;

import static java.lang.System.Logger.Level.WARNING;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.IFormatCatalog;
import net.ralsania.datatable.formats.IMembershipFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.FactorView;
import net.ralsania.datatable.impl.databuffer.IDataBuffer;
import net.ralsania.datatable.manager.UnmappedValues;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * Helpers that annotate a table with format/value diagnostics and harvest the values that no
 * categorical display format maps. The scan reads from the backing columns: through the buffer
 * FACTOR view (via {@link DataBufferFactory}) when available, otherwise row by row.
 *
 * @see #annotate(IDataTable)
 * @see #collectUnmappedValues(IDataTable, int, int)
 */
public final class UnmappedValueScanner {

    private static final System.Logger LOGGER = System
            .getLogger(UnmappedValueScanner.class.getName());

    private UnmappedValueScanner() {
        // static helpers only
    }

    /**
     * Computes, per column, whether the stored display format is unavailable (not in the
     * supplied catalog) and/or whether categorical data carries values that no format level maps,
     * and writes these flags into the column metadata. Columns without a categorical format are
     * not scanned for unmapped values.
     * <p>
     * Unlike {@link #collectUnmappedValues} this only answers a yes/no per column. When a cached
     * column is backed by a {@link FactorView}, only its unique levels are checked; other columns
     * are scanned row by row. Columns are scanned in parallel; a column whose scan fails keeps
     * its metadata unchanged.
     * <p>
     * If any column metadata changed, a new table with the updated metadata is returned,
     * otherwise the table is returned unchanged. Tables that are not a
     * {@link ColumnCachedDataTable} are returned unchanged.
     *
     * @param aTable the table to annotate
     * @return a table whose metadata carries the flags
     */
    public static IDataTable annotate(IDataTable aTable) {
        // Only column-cached tables are annotated, since the scan needs getColumn and
        // withMetadata.
        if (!(aTable instanceof ColumnCachedDataTable cct)) {
            return aTable;
        }
        DataTableMeta meta = cct.getMetaData();
        int colCount = meta.getColumnCount();
        if (colCount == 0) {
            return aTable;
        }
        IFormatCatalog catalog = cct.getFormatCatalog();
        boolean namedFormats = hasNamedFormats(catalog);
        // Each parallel task writes only its own slot. A null slot means the column is unchanged
        // or its scan failed.
        @Nullable DataTableColumnMeta[] updated = new DataTableColumnMeta[colCount];
        // Failures are caught per column, so one bad column does not stop the others.
        IntStream.range(0, colCount).parallel().forEach(index -> {
            try {
                updated[index] = annotateColumn(cct, index, meta.getColumn(index), catalog,
                        namedFormats);
            } catch (RuntimeException e) {
                // A per-column scan failure leaves its metadata untouched.
                LOGGER.log(WARNING,
                        "Unmapped-format-values scan failed for column index {0}: {1}", index,
                        e.getMessage(), e);
            }
        });
        // The builder is created lazily. When no column changed, the very same table instance is
        // returned.
        DataTableMeta.@Nullable DataTableMetaBuilder builder = null;
        for (int i = 0; i < colCount; i++) {
            DataTableColumnMeta col = updated[i];
            if (col != null) {
                if (builder == null) {
                    builder = DataTableMeta.builderFrom(meta);
                }
                builder.updateColumn(i, col);
            }
        }
        return builder == null ? aTable : cct.withMetadata(builder.build());
    }

    /**
     * Returns a copy of {@code aMeta} whose meta-table carries the
     * {@code displayFormatUnavailable} flag and — when {@code aUnmapped} is {@code true} — the
     * {@code hasUnmappedFormatValues} flag; all other meta-table entries are preserved and
     * existing occurrences of either flag are replaced.
     */
    public static DataTableColumnMeta withFormatFlags(DataTableColumnMeta aMeta,
            @Nullable String aUnavailableReason, boolean aUnmapped) {
        Object[] table = aMeta.getMetaTable();
        List<Object> kept = new ArrayList<>();
        if (table != null) {
            // The meta-table is a flat array of key/value pairs. With an odd length, the last
            // unpaired key is dropped. For example, with length 5 only the pairs at 0 and 2 are
            // read.
            for (int i = 0; i + 1 < table.length; i += 2) {
                if (!"displayFormatUnavailable".equals(table[i])
                        && !"hasUnmappedFormatValues".equals(table[i])) {
                    kept.add(table[i]);
                    kept.add(table[i + 1]);
                }
            }
        }
        DataTableColumnMeta.DataTableColumnMetaBuilder b = aMeta.toBuilder()
                .metaTable(kept.isEmpty() ? null : kept.toArray());
        b.addMetaData("displayFormatUnavailable", aUnavailableReason);
        // The unmapped flag is only ever set to true. Its absence means false, which
        // annotateColumn relies on when comparing.
        if (aUnmapped) {
            b.addMetaData("hasUnmappedFormatValues", true);
        }
        return b.build();
    }

    /**
     * Why a column's stored display format is unusable, or {@code null} if the format is absent
     * or contained in the catalog.
     *
     * @param aFormat the column's stored display format name (may be blank)
     * @param aType the column's value type
     * @param aCatalog the format catalog, or {@code null}
     * @param aHasNamedFormats whether the catalog contains any named format; when it does not,
     *     the reason is {@code NO_CATALOG}
     * @return {@code NOT_IN_CATALOG}, {@code NO_CATALOG} or {@code null}
     */
    public static @Nullable String displayFormatUnavailableReason(@Nullable String aFormat,
            DataValueType aType, @Nullable IFormatCatalog aCatalog,
            boolean aHasNamedFormats) {
        // A column with no display format is never reported as unavailable.
        if (CDT.isBlankOrNull(aFormat)) {
            return null;
        }
        if (aCatalog != null && aCatalog.containsFormat(aFormat, aType)) {
            return null;
        }
        // NOT_IN_CATALOG means the catalog has formats, just not this one. NO_CATALOG means there
        // is no catalog or it is empty.
        return aHasNamedFormats ? "NOT_IN_CATALOG"
                : "NO_CATALOG";
    }

    /** {@code true} if the format catalog holds at least one named format. */
    public static boolean hasNamedFormats(@Nullable IFormatCatalog aCatalog) {
        return aCatalog != null && !aCatalog.getFormats().isEmpty();
    }

    private static @Nullable DataTableColumnMeta annotateColumn(ColumnCachedDataTable aTable,
            int aIndex, DataTableColumnMeta aColMeta, @Nullable IFormatCatalog aCatalog,
            boolean aHasNamedFormats) {
        String reason = displayFormatUnavailableReason(aColMeta.getDisplayFormat(),
                aColMeta.getType(), aCatalog, aHasNamedFormats);
        boolean unmapped = false;
        // The unmapped scan runs only when the stored format is usable. An unavailable format is
        // never also flagged as unmapped.
        if (reason == null && aCatalog != null) {
            IMembershipFormat fmt = resolveCategoricalFormat(aColMeta, aCatalog);
            if (fmt != null) {
                unmapped = hasUnmappedValues(aTable.getColumn(aIndex), fmt::isMapped,
                        aColMeta.getType());
            }
        }
        Object currentReason = aColMeta.getMetaData("displayFormatUnavailable");
        Object currentUnmapped = aColMeta.getMetaData("hasUnmappedFormatValues");
        // false is compared against an absent entry (null), matching how withFormatFlags writes
        // the flag. This prevents a rebuild when nothing changed.
        if (Objects.equals(currentReason, reason)
                && Objects.equals(currentUnmapped, unmapped ? Boolean.TRUE : null)) {
            return null; // nothing changed -> no rebuild
        }
        return withFormatFlags(aColMeta, reason, unmapped);
    }

    /** Returns the column's categorical format, or {@code null} if it has none. */
    static @Nullable IMembershipFormat resolveCategoricalFormat(DataTableColumnMeta aColMeta, IFormatCatalog aCatalog) {
        // Only a column with a display format setting is resolved; non-categorical formats
        // yield null and are not scanned further.
        String fmtName = aColMeta.getDisplayFormat();
        if (CDT.isBlankOrNull(fmtName)) {
            return null;
        }
        return categorical(aCatalog.getFormatFor(aColMeta));
    }

    private static @Nullable IMembershipFormat categorical(@Nullable IDataFormat aFormat) {
        if (aFormat instanceof ValueFormat vfmt) {
            // For a ValueFormat, only a non-empty value map counts. isCategorical is not consulted
            // for it.
            return vfmt.getValueMap().isEmpty() ? null : vfmt;
        }
        if (aFormat instanceof IMembershipFormat mfmt && mfmt.isCategorical()) {
            return mfmt;
        }
        return null;
    }

    /**
     * Collects the distinct, non-missing column values that no value mapping of the
     * categorical format resolves.
     * Returns {@link UnmappedValues#NONE} for non-categorical columns, columns without a
     * display format, or when no catalog is attached. At most {@code aLimit} values are
     * reported.
     *
     * <p>If the column is a cached column backed by a {@link FactorView}, only its unique levels
     * are checked, not every row. For everything else the column is scanned row by row.
     *
     * @param aTable the table
     * @param aColumn the column index
     * @param aLimit maximum number of distinct unmapped values to return (with at least 1)
     * @return the collected values, flagged as truncated when more exist
     */
    public static UnmappedValues collectUnmappedValues(IDataTable aTable, int aColumn,
            int aLimit) {
        DataTableColumnMeta col = aTable.getMetaData().getColumn(aColumn);
        // Without a catalog or a display format, the column is not scanned at all.
        if (aTable.getFormatCatalog() == null || CDT.isBlankOrNull(col.getDisplayFormat())) {
            return UnmappedValues.NONE;
        }
        IMembershipFormat fmt = categorical(aTable.getFormatAt(aColumn));
        if (fmt == null) {
            return UnmappedValues.NONE;
        }
        // A limit below 1 is raised to 1. For example, aLimit 0 still reports one value.
        int limit = Math.max(1, aLimit);
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean truncated = false;
        IDataTableColumn column = aTable.getColumn(aColumn);
        if (column instanceof CachedDataTableColumn cc) {
            Optional<FactorView> view = DataBufferFactory.get().asFactor(cc.getDataBuffer());
            if (view.isPresent()) {
                FactorView fv = view.get();
                int n = fv.getUniqueValuesCount();
                // unique levels only
                for (int i = 0; i < n && !truncated; i++) {
                    OptionalDouble dv = fv.getUniqueDoubleValueAt(i);
                    // NaN levels are skipped. Other levels go through lookupKey so their keys
                    // match those of the row-by-row scan.
                    String key = dv.isPresent()
                            ? (Double.isNaN(dv.getAsDouble()) ? null
                                    : lookupKey(dv.getAsDouble(), col.getType()))
                            : lookupKey(fv.getUniqueValueAt(i), col.getType());
                    // The scan stops at the first extra value. For example, with limit 2 and
                    // unmapped A, B, C, the result is [A, B] with truncated set.
                    truncated = collect(key, fmt, out, seen, limit);
                }
                return new UnmappedValues(out, truncated);
            }
        }
        // row-by-row for all non-factor columns
        long rows = column.getRowCount();
        for (long r = 0; r < rows && !truncated; r++) {
            if (column.isMissingOrNull(r)) {
                continue; // missing values are not candidates for format mapping
            }
            IDataValue dv = column.getDataValue(r);
            if (dv == null || dv.isMissingOrInvalid()) {
                continue; // invalid values are not candidates either
            }
            String key = CDT.trimRight(dv.getValueAsString());
            truncated = collect(key, fmt, out, seen, limit);
        }
        return new UnmappedValues(out, truncated);
    }

    /**
     * Collects one candidate value if it is not mapped by the categorical format and is not yet
     * in the result set; returns {@code true} when a new value is found after the limit is reached.
     */
    private static boolean collect(@Nullable String aKey, IMembershipFormat aFormat,
            List<String> aOut, Set<String> aSeen, int aLimit) {
        // Missing, empty, mapped and repeated keys are skipped before the limit check. Only a new
        // distinct unmapped value can set truncated.
        if (aKey == null || aKey.isEmpty() || aFormat.isMapped(aKey) || !aSeen.add(aKey)) {
            return false;
        }
        if (aOut.size() >= aLimit) {
            return true;
        }
        aOut.add(aKey);
        return false;
    }

    // ------------------------------------------------------------------ unmapped-value scan

    /**
     * {@code true} as soon as a column value has no mapping in its categorical format.
     * Uses the FACTOR view when available (iterating the unique levels, no row access) and
     * falls back to the row-by-row scan for plain columns.
     */
    private static boolean hasUnmappedValues(IDataTableColumn aColumn, Predicate<String> aMapped,
            DataValueType aType) {
        if (aColumn instanceof CachedDataTableColumn cc) {
            IDataBuffer buf = cc.getDataBuffer();
            Optional<FactorView> view = DataBufferFactory.get().asFactor(buf);
            if (view.isPresent()) {
                return hasUnmappedInFactor(view.get(), aMapped, aType);
            }
        }
        return hasUnmappedRowByRow(aColumn, aMapped);
    }

    /**
     * Scans the unique levels of a FACTOR view.
     */
    private static boolean hasUnmappedInFactor(FactorView aView, Predicate<String> aMapped,
            DataValueType aType) {
        int n = aView.getUniqueValuesCount();
        for (int i = 0; i < n; i++) {
            OptionalDouble dv = aView.getUniqueDoubleValueAt(i);
            String key = dv.isPresent()
                    ? (Double.isNaN(dv.getAsDouble()) ? null
                            : lookupKey(dv.getAsDouble(), aType))
                    : lookupKey(aView.getUniqueValueAt(i), aType);
            // The first unmapped level ends the scan. The result is a yes/no answer, not a list.
            if (key != null && !aMapped.test(key)) {
                return true; // fast fail
            }
        }
        return false;
    }

    /**
     * Row-by-row fallback for non-factor columns with early exit.
     */
    private static boolean hasUnmappedRowByRow(IDataTableColumn aColumn,
            Predicate<String> aMapped) {
        long rows = aColumn.getRowCount();
        Set<String> seenMisses = new HashSet<>();
        for (long r = 0; r < rows; r++) {
            if (aColumn.isMissingOrNull(r)) {
                continue;
            }
            IDataValue dv = aColumn.getDataValue(r);
            if (dv == null || dv.isMissingOrInvalid()) {
                continue; // invalid values are not candidates for format mapping
            }
            String key = CDT.trimRight(dv.getValueAsString());
            // Missing, invalid and right-trimmed empty values never count as unmapped.
            if (key != null && !key.isEmpty() && !aMapped.test(key)) {
                // fast fail on the first unmapped value
                if (seenMisses.add(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Normalizes a value to its lookup key like the row-by-row scan does.
     */
    private static @Nullable String lookupKey(@Nullable Object aValue, DataValueType aType) {
        // Missing values and values that become empty after trimming yield null, which both scans
        // treat as "no candidate".
        if (aValue == null || aValue instanceof MissingValue) {
            return null;
        }
        IDataValue dv = DataValueSupport.getAsDataValue(aValue, aType);
        if (dv == null || dv.isMissingOrInvalid()) {
            return null;
        }
        String key = CDT.trimRight(dv.getValueAsString());
        return (key == null || key.isEmpty()) ? null : key;
    }

}
