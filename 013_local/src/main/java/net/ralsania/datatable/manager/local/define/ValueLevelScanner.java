package net.ralsania.datatable.manager.local.define;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTablePage;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Single paging scan that feeds both the variable-level and the value-level analysis. It reads only the columns
 * each analysis needs.
 *
 * <p>Values are observed by what they are ({@link ValueKind}), not by stored column type. The reported length is the
 * longest code-point count of a value's text.
 */
final class ValueLevelScanner
{
    /** Distinct keys (and distinct values per result column) kept before the scan gives up on them. */
    static final int KEY_CAP = 1000;

    /** Distinct values a dimension may take before it is dropped. */
    static final int DIMENSION_CAP = 20;

    /** Rows read per page. */
    static final int PAGE_SIZE = 65_536;

    private ValueLevelScanner()
    {
    }

    /** The text, kind, length and decimals of one observed value; reused for every value. */
    static final class Observation
    {
        private int       length;
        private int       decimals;
        private ValueKind kind = ValueKind.TEXT;

        /** Observes the value; returns false for a blank text value, leaving the previous observation untouched. */
        boolean observe(IDataValue aValue)
        {
            var raw = aValue.getValue();
            var countDigits = true;
            String text;
            if (raw instanceof Double d)
            {
                text = DataValueSupport.toCleanText(d);
            }
            else if (raw instanceof Number number)
            {
                text = number.toString();
                countDigits = false;
            }
            else
            {
                text = aValue.getValueAsString().strip();
                if (text.isEmpty())
                {
                    // Returns before touching the fields, so after a false result the fields still
                    // hold the previous value's observation.
                    return false;
                }
            }
            kind = ValueKind.classify(text);
            // Decimals are counted only for Double and text values. Other Number types always
            // report 0, even when classified as FLOAT.
            decimals = countDigits && kind == ValueKind.FLOAT ? ValueKind.decimalsOf(text) : 0;
            // Counts code points, not chars. For example, a letter followed by an emoji has length
            // 2, not 3.
            length = text.codePointCount(0, text.length());
            return true;
        }
    }

    /** What the scan learned about one column's values. */
    static final class ColumnStats
    {
        private long       count;
        private int        maxLength;
        private int        maxDecimals;
        private @Nullable ValueKind kind;
        private boolean    mixed;

        long count() { return count; }

        int maxLength() { return maxLength; }

        int maxDecimals() { return maxDecimals; }

        @Nullable ValueKind kind() { return kind; }

        /** Every value so far is the same kind. */
        boolean homogeneous() { return !mixed; }

        void record(Observation aObservation)
        {
            count++;
            maxLength = Math.max(maxLength, aObservation.length);
            maxDecimals = Math.max(maxDecimals, aObservation.decimals);
            join(aObservation.kind);
        }

        /** Merge another column's accumulation into this one. */
        void merge(ColumnStats aOther)
        {
            count += aOther.count;
            maxLength = Math.max(maxLength, aOther.maxLength);
            maxDecimals = Math.max(maxDecimals, aOther.maxDecimals);
            // Mixing in the other side carries over even if joining its kind below would not set
            // it.
            mixed |= aOther.mixed;
            // A side with no recorded values (kind null) leaves the kind unchanged.
            if (aOther.kind != null)
            {
                join(aOther.kind);
            }
        }

        private void join(ValueKind aKind)
        {
            if (kind == null)
            {
                kind = aKind;
                return;
            }
            var joined = kind.join(aKind);
            // Only a join that falls back to TEXT from a non-TEXT side counts as mixing. A column
            // whose values are all TEXT stays homogeneous, and so does a join that stays non-TEXT.
            if (joined == ValueKind.TEXT && (kind != ValueKind.TEXT || aKind != ValueKind.TEXT))
            {
                mixed = true;
            }
            kind = joined;
        }
    }

    /** Distinct values in first-seen order, dropped entirely once more than {@value #KEY_CAP} are seen. */
    static final class ValueSet
    {
        private final List<String>         values = new ArrayList<>();
        private final Map<String, Integer> index  = new HashMap<>();
        private boolean                    overCap;

        List<String> values() { return values; }

        boolean overCap() { return overCap; }

        int indexOf(String aValue)
        {
            var i = index.get(aValue);
            return i == null ? -1 : i;
        }

        /** Adds the value and returns its position, or -1 once the set is over the cap. */
        int add(String aValue)
        {
            if (overCap)
            {
                return -1;
            }
            var i = index.get(aValue);
            if (i != null)
            {
                return i;
            }
            // Reaching the cap discards every value gathered so far. The flag then sticks, so
            // every later add returns -1, even for values that were previously present.
            if (values.size() >= KEY_CAP)
            {
                overCap = true;
                values.clear();
                index.clear();
                return -1;
            }
            index.put(aValue, values.size());
            values.add(aValue);
            return values.size() - 1;
        }

        void merge(ValueSet aOther)
        {
            if (aOther.overCap)
            {
                overCap = true;
                values.clear();
                index.clear();
                return;
            }
            // Positions are reassigned in this set's order, so the other set's indices do not
            // carry over. The merge may itself push this set over the cap.
            aOther.values.forEach(this::add);
        }
    }

    /**
     * One dimension value's group: per result column, the stats of its values and the positions (in the key's
     * {@link ValueSet}) of the values seen.
     */
    static final class GroupScan
    {
        private final List<String>                columns;
        /**
         * Entries stay null until a value is recorded for that column in this group, so stats and
         * values may return null for a known column.
         */
        private final @Nullable ColumnStats[]     stats;
        private final @Nullable BitSet[]          values;

        GroupScan(List<String> aColumns)
        {
            columns = aColumns;
            stats = new ColumnStats[aColumns.size()];
            values = new BitSet[aColumns.size()];
        }

        @Nullable ColumnStats stats(String aColumn)
        {
            // A linear lookup, and -1 for a column outside this group's result columns.
            var i = columns.indexOf(aColumn);
            return i < 0 ? null : stats[i];
        }

        @Nullable BitSet values(String aColumn)
        {
            var i = columns.indexOf(aColumn);
            return i < 0 ? null : values[i];
        }

        ColumnStats statsAt(int aIndex)
        {
            var s = stats[aIndex];
            if (s == null)
            {
                s = new ColumnStats();
                stats[aIndex] = s;
            }
            return s;
        }

        BitSet valuesAt(int aIndex)
        {
            var b = values[aIndex];
            if (b == null)
            {
                b = new BitSet();
                values[aIndex] = b;
            }
            return b;
        }
    }

    /** One dimension column's groups and whether the dimension stays eligible. */
    static final class DimensionScan
    {
        private final Map<String, GroupScan> groups = new LinkedHashMap<>();
        private boolean                      missing;
        private boolean                      overCap;

        Map<String, GroupScan> groups() { return groups; }

        boolean missing() { return missing; }

        void markMissing(boolean aDrop)
        {
            missing = true;
            // When not dropping, groups gathered so far are kept and only the missing flag is set.
            if (aDrop)
            {
                groups.clear();
            }
        }

        boolean overCap() { return overCap; }

        void markOverCap()
        {
            overCap = true;
            groups.clear();
        }

        boolean eligible() { return !missing && !overCap; }
    }

    /** Every fact the scan learned about one key. */
    static final class KeyScan
    {
        private final Map<String, ColumnStats>   results    = new LinkedHashMap<>();
        private final Map<String, ValueSet>      values     = new LinkedHashMap<>();
        private final Map<String, Long>          decodes    = new LinkedHashMap<>();
        private final Set<String>                origins    = new LinkedHashSet<>();
        private final Map<String, DimensionScan> dimensions = new LinkedHashMap<>();

        /** The dimension scans in dimension-column order. */
        private final DimensionScan[]            byIndex;
        private int                              sources;
        private boolean                          originMissing;

        KeyScan()
        {
            // A key without dimension columns gets no dimension scans.
            byIndex = new DimensionScan[0];
        }

        KeyScan(List<String> aDimensions)
        {
            byIndex = new DimensionScan[aDimensions.size()];
            for (var i = 0; i < byIndex.length; i++)
            {
                byIndex[i] = new DimensionScan();
                dimensions.put(aDimensions.get(i), byIndex[i]);
            }
        }

        Map<String, ColumnStats> results() { return results; }

        Map<String, ValueSet> values() { return values; }

        Map<String, Long> decodes() { return decodes; }

        Set<String> origins() { return origins; }

        Map<String, DimensionScan> dimensions() { return dimensions; }

        int sources() { return sources; }

        boolean originMissing() { return originMissing; }

        void markOriginMissing() { originMissing = true; }

        void addSource() { sources++; }
    }

    record DatasetScan(ValueLevelDetector.@Nullable Detection detection, Map<String, ColumnStats> variableLevel,
                       Map<String, KeyScan> keys, boolean keysOverCap, @Nullable ShortRead shortRead)
    {
        /** The key results are incomplete: the key cap was breached or the source ran short. */
        boolean keysPartial()
        {
            // Any short read returns empty maps, so results are also partial when keysOverCap is
            // false.
            return keysOverCap || shortRead != null;
        }
    }

    /** The source returned no rows at {@code rowsRead} although its metadata states {@code rowsStated}. */
    record ShortRead(long rowsRead, long rowsStated)
    {
    }

    /** Which columns the variable-level scan gathers — double / long by column type, string only without a length. */
    static boolean needsVariableLevelScan(DataTableColumnMeta aColumn)
    {
        var type = aColumn.getType();
        // String columns that declare a positive length are skipped. Double and long columns are
        // always scanned.
        return type == DataValueType.DOUBLE
                || type == DataValueType.LONG
                || (type == DataValueType.STRING && aColumn.getLength() <= 0);
    }

    /**
     * Streams the dataset once and accumulates both analyses' evidence.
     *
     * @param aManager    Data-table manager.
     * @param aRef        Reference of the data table to scan.
     * @param aMeta       Metadata of the scanned dataset.
     * @param aDetection  The detection whose key / decode / origin / result / dimension columns join the gather, or
     *                    null.
     * @return Per-column observations for the variable-level candidates, plus the per-key accumulation; empty with a
     *         {@link ShortRead} when the source returned fewer rows than stated.
     */
    static DatasetScan scan(IDataTableManager aManager,
                            IDataTableRef aRef,
                            DataTableMeta aMeta,
                            ValueLevelDetector.@Nullable Detection aDetection)
    throws IOException
    {
        // Index every column the scan needs once (name → page index).
        var slot = new java.util.LinkedHashMap<String, Integer>();
        var indices = new ArrayList<Integer>();

        var variableColumns = aMeta.getAllColumns().filter(ValueLevelScanner::needsVariableLevelScan).map(DataTableColumnMeta::getName).toList();
        variableColumns.forEach(column -> request(aMeta, column, slot, indices));
        List<String> dimensionColumns = aDetection == null ? List.of() : aDetection.dimensionColumns();
        if (aDetection != null)
        {
            request(aMeta, aDetection.keyColumn(), slot, indices);

            if (aDetection.decodeColumn() != null)
            {
                request(aMeta, aDetection.decodeColumn(), slot, indices);
            }
            if (aDetection.originColumn() != null)
            {
                request(aMeta, aDetection.originColumn(), slot, indices);
            }
            aDetection.resultColumns().forEach(column -> request(aMeta, column, slot, indices));
            dimensionColumns.forEach(column -> request(aMeta, column, slot, indices));
        }

        var order = new java.util.LinkedHashMap<String, ColumnStats>();
        var orderStats = new ColumnStats[variableColumns.size()];
        for (var i = 0; i < orderStats.length; i++)
        {
            var stats = new ColumnStats();
            orderStats[i] = stats;
            order.put(variableColumns.get(i), stats);
        }

        var keys = new java.util.LinkedHashMap<String, KeyScan>();
        var keysOverCap = false;

        var rowCount = aMeta.getRowCount();
        // Returns zero-count stats for each variable-level column and no keys. This is not
        // reported as a short read.
        if (indices.isEmpty() || rowCount <= 0) // nothing to scan
        {
            return new DatasetScan(aDetection, order, keys, false, null);
        }

        var columns = indices.stream().mapToInt(Integer::intValue).toArray();
        // These are page positions taken from the slot map, aligned one-to-one with orderStats and
        // variableColumns.
        var orderIdx = variableColumns.stream().mapToInt(slot::get).toArray();
        var keyIdx = aDetection  != null ? slot.get(aDetection.keyColumn())     : -1;
        var decodeIdx = aDetection != null && aDetection.decodeColumn() != null ? slot.get(aDetection.decodeColumn()) : -1;
        var originIdx = aDetection != null && aDetection.originColumn() != null ? slot.get(aDetection.originColumn()) : -1;
        var resultNames = aDetection == null ? List.<String>of() : aDetection.resultColumns();
        var resultIdx = resultNames.stream().mapToInt(slot::get).toArray();
        // Value sets are kept only for result columns listed in the detection's codelist columns.
        var codelisted = new boolean[resultNames.size()];
        for (var k = 0; k < codelisted.length; k++)
        {
            codelisted[k] = aDetection != null && aDetection.codelistColumns().contains(resultNames.get(k));
        }
        var dimensionIdx = dimensionColumns.stream().mapToInt(slot::get).toArray();

        // Only non-SUPP profiles drop a dimension that is missing a value or breaches the dimension cap.
        var supp = aDetection != null && aDetection.profile() == ValueLevelDetector.Profile.SUPP;
        // The SUPP profile keeps a dimension even when it has missing values or more than
        // DIMENSION_CAP values.
        var dropIneligible = !supp;
        var capExempt = aDetection != null && aDetection.profile().keyCapExempt();
        var suppDomains = new HashSet<String>();

        // The current row's group per dimension, or null where the dimension is ineligible.
        @Nullable GroupScan[] rowGroups = new GroupScan[dimensionIdx.length];
        var obs    = new Observation();
        var read   = 0L;
        while (read < rowCount)
        {
            // isInterrupted does not clear the flag, so it remains set for the caller. The check
            // runs once per page.
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedIOException("define.xml generation interrupted while scanning " + OidResolver.datasetName(aMeta));
            }
            // Never more than PAGE_SIZE, so the int cast cannot overflow. The last page asks only
            // for the rows that remain.
            var n = (int) Math.min(PAGE_SIZE, rowCount - read);
            var page = aManager.getRecords(aRef, read, n, columns);
            // A null page is treated the same as an empty one.
            var actual = page == null ? 0 : page.getRowCount();
            if (actual <= 0)
            {
                // The source returned fewer rows than its metadata states; report the short read, not partial results.
                return new DatasetScan(aDetection, Map.of(), Map.of(), false, new ShortRead(read, rowCount));
            }

            for (var r = 0; r < actual; r++)
            {
                for (var i = 0; i < orderIdx.length; i++)
                {
                    var value = page.getDataValue(r, orderIdx[i]);
                    // The observation object is reused, so record only when observe returns true.
                    // Otherwise the previous value's fields would be counted again. The empty
                    // check must come first.
                    if (DataValueSupport.isEmptyOrMissing(value) || !obs.observe(value))
                    {
                        continue;
                    }
                    orderStats[i].record(obs);
                }
                if (keyIdx < 0 || keysOverCap)
                {
                    continue;
                }

                var key = text(page.getDataValue(r, keyIdx));
                if (key == null)
                {
                    continue;
                }

                var ks = keys.get(key);
                if (ks == null)
                {
                    // Cap-exempt profiles keep every distinct key. Otherwise the first new key
                    // after KEY_CAP discards all key results.
                    if (keys.size() >= KEY_CAP && !capExempt)
                    {
                        // Too many keys: give up on the key results altogether.
                        keysOverCap = true;
                        keys.clear();
                        // keysOverCap is now set, so the check above skips key handling for every
                        // remaining row.
                        continue;
                    }
                    ks = new KeyScan(dimensionColumns);
                    keys.put(key, ks);
                }
                if (decodeIdx >= 0)
                {
                    var decode = text(page.getDataValue(r, decodeIdx));
                    if (decode != null)
                    {
                        ks.decodes.merge(decode, 1L, Long::sum);
                    }
                }
                var origin = originIdx < 0 ? null : text(page.getDataValue(r, originIdx));
                if (origin != null)
                {
                    // Upper-cased with Locale.ROOT so case variants collapse to one origin
                    // regardless of the default locale.
                    ks.origins.add(origin.toUpperCase(Locale.ROOT));
                }
                else
                {
                    // Also set on every row when there is no origin column, since origin is then
                    // always null.
                    ks.originMissing = true;
                }
                for (var k = 0; k < dimensionIdx.length; k++)
                {
                    // Resolved before the result loop, so every result value in this row is
                    // recorded into each eligible group of each dimension. A null entry skips that
                    // dimension for this row only.
                    rowGroups[k] = group(ks.byIndex[k], text(page.getDataValue(r, dimensionIdx[k])), resultNames, dropIneligible);
                }
                // Only the first dimension column is sampled, and collection stops at two distinct
                // values, which is all the check after the loop needs.
                if (supp && dimensionIdx.length > 0 && suppDomains.size() < 2)
                {
                    var domain = text(page.getDataValue(r, dimensionIdx[0]));
                    if (domain != null)
                    {
                        suppDomains.add(domain);
                    }
                }
                for (var i = 0; i < resultIdx.length; i++)
                {
                    var value = page.getDataValue(r, resultIdx[i]);
                    if (DataValueSupport.isEmptyOrMissing(value) || !obs.observe(value))
                    {
                        continue;
                    }
                    ks.results.computeIfAbsent(resultNames.get(i), column -> new ColumnStats()).record(obs);
                    // Stays -1 when the column is not codelisted or its value set is over the cap,
                    // so no bit is set in the groups.
                    var valueAt = -1;
                    if (codelisted[i])
                    {
                        // The value set keys on the value's text, which for non-Double numbers
                        // comes from getValueAsString rather than the text used for the
                        // observation.
                        valueAt = ks.values.computeIfAbsent(resultNames.get(i), column -> new ValueSet()).add(aValueText(value));
                    }
                    for (var rowGroup : rowGroups)
                    {
                        if (rowGroup != null)
                        {
                            rowGroup.statsAt(i).record(obs);
                            if (valueAt >= 0)
                            {
                                rowGroup.valuesAt(i).set(valueAt);
                            }
                        }
                    }
                }
            }
            read += actual;
        }

        // A SUPP dataset covering fewer than two domains, and not combined by name, keeps no dimensions.
        if (aDetection != null && supp && !aDetection.combinedByName() && suppDomains.size() < 2)
        {
            // Groups were gathered during the scan regardless, and are discarded here for every
            // key.
            keys.values().forEach(ks -> ks.dimensions.clear());
        }
        return new DatasetScan(aDetection, order, keys, keysOverCap, null);
    }

    /**
     * Returns the group of the dimension value, creating it as needed, or null where the dimension is (or becomes)
     * ineligible or the value is missing.
     */
    static @Nullable GroupScan group(DimensionScan aDim, @Nullable String aValue, List<String> aResultColumns,
                                     boolean aDrop)
    {
        // Once a dimension is dropped, later rows return null without changing its state. Without
        // dropping, a dimension is never capped and keeps its groups after a missing value.
        if (aDrop && !aDim.eligible())
        {
            return null;
        }
        if (aValue == null)
        {
            aDim.markMissing(aDrop);
            return null;
        }
        var g = aDim.groups.get(aValue);
        if (g == null)
        {
            // The first new value beyond DIMENSION_CAP distinct values, for example the 21st,
            // drops the whole dimension.
            if (aDrop && aDim.groups.size() >= DIMENSION_CAP)
            {
                aDim.markOverCap();
                return null;
            }
            g = new GroupScan(aResultColumns);
            aDim.groups.put(aValue, g);
        }
        return g;
    }

    private static void request(DataTableMeta aMeta, String aColumn, Map<String, Integer> aSlot, List<Integer> aIndices)
    {
        if (!aSlot.containsKey(aColumn))
        {
            // The slot is the column's position within the requested page columns, not its table
            // index. A column requested twice, say as both a variable-level and a result column,
            // is fetched once and shares one slot.
            aSlot.put(aColumn, aIndices.size());
            aIndices.add(aMeta.getColumnIndex(aColumn));
        }
    }

    private static @Nullable String text(IDataValue aValue)
    {
        if (DataValueSupport.isEmptyOrMissing(aValue))
        {
            return null;
        }
        var text = aValueText(aValue);
        // Blank text counts as missing, the same as an empty or missing value.
        return text.isEmpty() ? null : text;
    }

    private static String aValueText(IDataValue aValue)
    {
        var raw = aValue.getValue();
        if (raw instanceof Double d)
        {
            return DataValueSupport.toCleanText(d);
        }
        return aValue.getValueAsString().strip();
    }
}
